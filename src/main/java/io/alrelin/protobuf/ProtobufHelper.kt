package io.alrelin.protobuf

import arrow.core.Either
import arrow.core.right
import com.google.protobuf.DynamicMessage
import com.google.protobuf.InvalidProtocolBufferException
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema

object ProtobufHelper {
    // Tries each message type of the schema in turn and keeps the first one
    // that parses the payload without leaving unknown fields
    fun parseIntoDynamicMessage(schema: ProtobufSchema, payload: ByteArray): Either<String, DynamicMessage> {
        val fileDescriptor = schema.toDescriptor().file
        // Returned unchanged when the schema has no message types or none parses cleanly.
        val start: Either<String, DynamicMessage> = Either.Left("ERROR: The data does not match a MessageType in given schema")
        return fileDescriptor.messageTypes.fold(start) { dyn, descriptor ->
            if(dyn is Either.Right) dyn
            else {
                try {
                    val dynamicMessage = DynamicMessage.parseFrom(descriptor, payload)
                    // A parse can succeed with the wrong type, leaving bytes it cannot map as
                    // unknown fields, so only a parse with none is accepted.
                    if(dynamicMessage.unknownFields.asMap().isEmpty()) dynamicMessage.right()
                    else dyn
                } catch (e: InvalidProtocolBufferException) { dyn }
            }
        }
    }
}
