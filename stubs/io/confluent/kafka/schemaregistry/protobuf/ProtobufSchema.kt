// Stand-in for Confluent's Schema Registry client (not served here): only the members this library calls.
package io.confluent.kafka.schemaregistry.protobuf

import com.google.protobuf.Descriptors
import com.google.protobuf.TextFormat
import io.confluent.kafka.schemaregistry.ParsedSchema

class ProtobufSchema(private val descriptor: Descriptors.Descriptor) : ParsedSchema {
    /**
     * The .proto file that holds the message.
     */
    class ProtoFile(val packageName: String?)

    fun toDescriptor(): Descriptors.Descriptor = descriptor

    override fun name(): String = descriptor.fullName

    /**
     * Confluent's returns a ProtoFileElement, not this ProtoFile.
     */
    override fun rawSchema(): ProtoFile = ProtoFile(descriptor.file.`package`.ifEmpty { null })

    /**
     * The file's descriptor in Protobuf's text format.
     */
    override fun toString(): String = TextFormat.printer().printToString(descriptor.file.toProto())
}
