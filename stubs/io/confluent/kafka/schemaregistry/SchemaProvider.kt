// Stand-in for Confluent's Schema Registry client (not served here): only the members this library calls.
package io.confluent.kafka.schemaregistry

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference
import java.util.Optional

interface SchemaProvider {
    fun configure(configs: Map<String, *>)

    /**
     * Empty when the text is not a schema of this provider's type.
     */
    fun parseSchema(schemaString: String, references: List<SchemaReference>): Optional<ParsedSchema>

    companion object {
        const val SCHEMA_VERSION_FETCHER_CONFIG = "schemaVersionFetcher"
    }
}
