// Stand-in for Confluent's Schema Registry client (not served here): only the members this library calls.
package io.confluent.kafka.schemaregistry.avro

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.SchemaProvider
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference
import java.util.Optional

/**
 * Parses Avro schema text with Avro's own parser; references are not resolved.
 */
class AvroSchemaProvider : SchemaProvider {
    /**
     * Configs are ignored here, while Confluent's provider keeps the version fetcher.
     */
    override fun configure(configs: Map<String, *>) {}

    override fun parseSchema(schemaString: String, references: List<SchemaReference>): Optional<ParsedSchema> =
        try {
            Optional.of(AvroSchema(schemaString))
        } catch (e: Exception) {
            Optional.empty()
        }
}
