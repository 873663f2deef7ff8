// Stand-in for Confluent's Schema Registry client (not served here): only the members this library calls.
package io.confluent.kafka.schemaregistry

interface ParsedSchema {
    fun name(): String

    fun rawSchema(): Any
}
