/*
 * Tests the Avro helpers: JSON-to-Avro conversion and its failure cases, the visitor's order on a
 * schema that refers to itself, the printed output of the SimpleAvroVisitor example, and
 * AvroHelper's type checks and union handling.
 */
package io.alrelin.avro

import arrow.core.Either
import io.alrelin.avro.AvroHelper.isArrayOfBasicType
import io.alrelin.avro.AvroHelper.nullIndexInUnionSchema
import io.alrelin.avro.AvroHelper.unwrapOptional
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericRecord
import org.apache.avro.util.Utf8
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.ByteBuffer

class AvroTest {

    private fun parse(text: String) = Schema.Parser().parse(text)

    /**
     * A two-field record schema shared by several tests.
     */
    private val user = parse("""{"type":"record","name":"User","fields":[{"name":"name","type":"string"},{"name":"age","type":"int"}]}""")

    @Test
    fun `JSON converts to a record, to framed bytes for a union, and fails as a Left`() {
        // The lazy id is never forced for a record; forcing it would throw and the cast below
        // would fail.
        val record = JsonToAvroSchemaConverter.convert("""{"name":"Ann","age":7}""", user, lazy { error("no id for a record") })
        // The outer Right holds an Either whose Right side is a record and whose Left side is
        // framed bytes.
        val converted = (record as Either.Right).value as Either.Right<GenericRecord>
        assertEquals("Ann", converted.value["name"].toString())
        assertEquals(7, converted.value["age"])

        // In JSON, a union value is wrapped by its branch name, and the lazy id 7 goes into the
        // frame.
        val union = JsonToAvroSchemaConverter.convert("""{"string":"hi"}""", parse("""["null","string"]"""), lazy { 7 })
        val bytes = ((union as Either.Right).value as Either.Left).value
        // The frame is byte 0, the four-byte id 0 0 0 7, then the Avro body: branch index 1
        // zigzag-encoded as 2, string length 2 encoded as 4, then the two bytes of hi.
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 7, 2, 4, 'h'.code.toByte(), 'i'.code.toByte()), bytes)

        // Every case here ends as a Left, not a throw: cut-off JSON, an empty array for an array
        // schema, text that is not base64 for bytes, an object for an int, a string for the int
        // field, and a branch the union lacks.
        assertTrue(JsonToAvroSchemaConverter.convert("""{"name":""", user, lazy { 1 }).isLeft())
        assertTrue(JsonToAvroSchemaConverter.convert("[]", parse("""{"type":"array","items":"int"}"""), lazy { 1 }).isLeft())
        assertTrue(JsonToAvroSchemaConverter.convert("\"not base64!\"", parse("\"bytes\""), lazy { 1 }).isLeft())
        assertTrue(JsonToAvroSchemaConverter.convert("{", parse("\"int\""), lazy { 1 }).isLeft())
        assertTrue(JsonToAvroSchemaConverter.convert("""{"name":"Ann","age":"seven"}""", user, lazy { 1 }).isLeft())
        assertTrue(JsonToAvroSchemaConverter.convert("""{"int":1}""", parse("""["null","string"]"""), lazy { 1 }).isLeft())
    }

    @Test
    fun `the visitor reports each schema once and each field before its schema, also when a record refers to itself`() {
        val events = mutableListOf<String>()
        // The visitor records each callback as text so that the order can be compared.
        object : AvroVisitor {
            override fun onSchema(schema: Schema) { events += "schema ${schema.name}" }
            override fun onField(parent: Schema, field: Schema.Field) { events += "field ${parent.name}.${field.name()}" }
        }.visit(parse("""{"type":"record","name":"Node","fields":[{"name":"value","type":"int"},{"name":"next","type":["null","Node"]}]}"""))

        // Node is reported once although next refers to it again, each field comes before its own
        // schema, and the union is followed by its null branch but not by a second Node.
        assertEquals(listOf("schema Node", "field Node.value", "schema int", "field Node.next", "schema union", "schema null"), events)
    }

    @Test
    fun `the example prints the schemas and fields of its union`() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // System.out is swapped for a buffer and restored in finally, so a failing main still
        // leaves stdout in place.
        System.setOut(PrintStream(out))
        try { SimpleAvroVisitor.main(arrayOf()) } finally { System.setOut(stdout) }

        val lines = out.toString().lines()
        // Only the first three lines are fixed; the rest is checked as a set, which leaves their
        // order free.
        assertEquals(listOf("schema: union", "schema: note_created", "- field: event_type"), lines.take(3))
        assertTrue(lines.containsAll(listOf("schema: note_processed", "- field: processed_at")))
    }

    @Test
    fun `AvroHelper tells Avro data apart and unwraps optional unions`() {
        assertTrue(AvroHelper.isRecord(GenericData.Record(user)))
        assertEquals(user, AvroHelper.getRecordSchema(GenericData.Record(user)))
        // Field 0 of a fresh record is null because nothing was put into it.
        assertNull(AvroHelper.getField(GenericData.Record(user), 0))
        val enum = parse("""{"type":"enum","name":"E","symbols":["A"]}""")
        assertTrue(AvroHelper.isEnum(GenericData.EnumSymbol(enum, "A")))
        val fixed = parse("""{"type":"fixed","name":"F","size":2}""")
        assertTrue(AvroHelper.isFixed(GenericData.Fixed(fixed, byteArrayOf(1, 2))))
        // A plain Kotlin map counts as an Avro map.
        assertTrue(AvroHelper.isMap(mapOf("a" to 1)))
        assertTrue(AvroHelper.isString(Utf8("x")))
        assertTrue(AvroHelper.isBytes(ByteBuffer.wrap(byteArrayOf(1))))
        // A ByteBuffer counts as bytes but not as a string, while Utf8 counts as a string.
        assertFalse(AvroHelper.isString(ByteBuffer.wrap(byteArrayOf(1))))

        // unwrapOptional finds the non-null branch on either side of null, and gives null for a
        // union of three.
        assertEquals(Schema.Type.STRING, parse("""["null","string"]""").unwrapOptional()?.type)
        assertEquals(Schema.Type.STRING, parse("""["string","null"]""").unwrapOptional()?.type)
        assertNull(parse("""["null","string","int"]""").unwrapOptional())
        // The index of null among the branches, or -1 for a schema that is not such a union.
        assertEquals(1, parse("""["string","null"]""").nullIndexInUnionSchema())
        assertEquals(-1, user.nullIndexInUnionSchema())
        // An array of int counts as basic, while an array of records does not.
        assertTrue(parse("""{"type":"array","items":"int"}""").isArrayOfBasicType())
        assertFalse(Schema.createArray(user).isArrayOfBasicType())
    }
}
