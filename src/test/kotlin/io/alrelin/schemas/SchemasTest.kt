/*
 * Checks schema handling in four parts. A Protobuf payload is decoded against the messages of a
 * schema's file. Avro, JSON and Protobuf schemas are summarised into namespace, name and text.
 * Schema text is parsed into a typed schema or null. The required-or-optional flag helpers are
 * checked last.
 */
package io.alrelin.schemas

import com.google.protobuf.Struct
import com.google.protobuf.Value
import io.alrelin.protobuf.ProtobufHelper
import io.confluent.kafka.schemaregistry.avro.AvroSchema
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.schemaregistry.json.JsonSchema
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SchemasTest {

    /**
     * An Avro record with one string field; its full name is the namespace plus the record name.
     */
    private val avroText = """{"type":"record","name":"User","namespace":"com.acme","fields":[{"name":"name","type":"string"}]}"""

    @Test
    fun `a Protobuf payload is decoded as the first message type that fits it whole`() {
        val schema = ProtobufSchema(Struct.getDescriptor())
        val value = Value.newBuilder().setStringValue("hi").build()

        // The schema is built from Struct, yet bytes of Value, another message in the same file,
        // must decode as Value. Re-encoding gives an equal Value, so no field is lost.
        val decoded = ProtobufHelper.parseIntoDynamicMessage(schema, value.toByteArray()).getOrNull()!!
        assertEquals(Value.getDescriptor(), decoded.descriptorForType)
        assertEquals(value, Value.parseFrom(decoded.toByteArray()))
        // field 9 is in none of the file's messages
        assertEquals("ERROR: The data does not match a MessageType in given schema",
            ProtobufHelper.parseIntoDynamicMessage(schema, byteArrayOf(0x48, 0x01)).leftOrNull())
    }

    @Test
    fun `a schema is summarised by its namespace, name and text`() {
        val avro = RecordInSubject.fromSchema(AvroSchema(avroText), nested = false)
        // Avro gives its namespace, its full name and the text of its raw schema.
        assertEquals(listOf("com.acme", "com.acme.User", AvroSchema(avroText).rawSchema().toString()), listOf(avro.namespace, avro.name, avro.schema))

        val json = RecordInSubject.fromSchema(JsonSchema("""{ "title": "Person", "type": "object" }"""), nested = true)
        // For JSON, the name is the title and the text is the document written back without
        // whitespace.
        assertEquals(listOf("", "Person", """{"title":"Person","type":"object"}"""), listOf(json.namespace, json.name, json.schema))

        val protobuf = ProtobufSchema(Struct.getDescriptor())
        val proto = RecordInSubject.fromSchema(protobuf, nested = false)
        // Protobuf takes its namespace from the file's package and its text from the file
        // descriptor in text format.
        assertEquals(listOf("google.protobuf", "google.protobuf.Struct", protobuf.toString()), listOf(proto.namespace, proto.name, proto.schema))
    }

    @Test
    fun `schema text parses safely into its type or null`() = runBlocking {
        // The registry client passed here is an object with no members of its own.
        val provider = SafeSchemaProviderWithClient<AvroSchema>(AvroSchemaProvider(), object : SchemaRegistryClient {})

        assertEquals("com.acme.User", provider.parseSchema(avroText, emptyList())?.name())
        // Truncated JSON yields null instead of an exception.
        assertNull(provider.parseSchema("""{"type":"record","name":""", emptyList()))
    }

    @Test
    fun `required or optional follows its flag`() {
        assertEquals(RequiredOrOptional.REQUIRED, RequiredOrOptional.requiredIf(true))
        // optionalIf gives the opposite of requiredIf for the same flag.
        assertEquals(RequiredOrOptional.OPTIONAL, RequiredOrOptional.requiredIf(false))
        assertEquals(RequiredOrOptional.OPTIONAL, RequiredOrOptional.optionalIf(true))
        assertEquals(RequiredOrOptional.REQUIRED, RequiredOrOptional.optionalIf(false))
    }
}
