// Stand-in for Confluent's Schema Registry client (not served here): only the members this library calls.
package io.confluent.kafka.schemaregistry.json

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.confluent.kafka.schemaregistry.ParsedSchema

class JsonSchema(schemaString: String) : ParsedSchema {
    private val schema: JsonNode = ObjectMapper().readTree(schemaString)

    override fun name(): String = schema.path("title").asText()

    /**
     * Confluent's returns an Everit schema, not the JSON tree.
     */
    override fun rawSchema(): JsonNode = schema
}
