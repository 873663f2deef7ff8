/*
 * Implements the AvroVisitor callbacks by printing one line per schema and one indented line per
 * field. Its main method parses a JSON array of two record schemas and passes the result to visit.
 */
package io.alrelin.avro

import org.apache.avro.Schema

/**
 * Very simple example of implementation for the AvroVisitor interface.
 * Prints out message on schema & field visit.
 */
object SimpleAvroVisitor : AvroVisitor {

    override fun onSchema(schema: Schema) {
        println("schema: ${schema.name}")
    }

    override fun onField(parent: Schema, field: Schema.Field) {
        println("- field: ${field.name()}")
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // A top-level JSON array parses into a union schema. Each enum needs its own name because
        // Avro rejects a named type defined twice in one parse.
        val schema = Schema.Parser().parse("""[
{
"name": "note_created",
"type": "record",
"namespace": "domain.note",
"fields": [
{
"name": "event_type",
"type": {
"type": "enum",
"name": "note_created_enum",
"symbols": ["note_created"],
"doc": "Enforces event type value"
}
},
{
"name": "id",
"type": "string",
"logicalType": "UUID",
"doc": "Note identifier"
},
{
"name": "created_via",
"type": "string",
"doc": "Created via notedesk, one of the integrations or public API"
}
]
},
{
"name": "note_processed",
"type": "record",
"namespace": "domain.note",
"fields": [
{
"name": "event_type",
"type": {
"type": "enum",
"name": "note_processed_enum",
"symbols": ["note_processed"],
"doc": "Enforces event type value"
}
},
{
"name": "id",
"type": "string",
"logicalType": "UUID",
"doc": "Note identifier"
},
{
"name": "processed_at",
"type": "int",
"logicalType": "timestamp-millis",
"doc": "Time note was processed at"
}
]
}
]
""")
        visit(schema)
    }

}
