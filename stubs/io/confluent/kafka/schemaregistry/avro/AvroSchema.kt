// Stand-in for Confluent's Schema Registry client (not served here): only the members this library calls.
package io.confluent.kafka.schemaregistry.avro

import io.confluent.kafka.schemaregistry.ParsedSchema
import org.apache.avro.Schema

class AvroSchema(schemaString: String) : ParsedSchema {
    private val schema: Schema = Schema.Parser().parse(schemaString)

    override fun name(): String = schema.fullName

    override fun rawSchema(): Schema = schema
}
