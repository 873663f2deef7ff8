// Stand-in for Confluent's Schema Registry client (not served here): only the members this library calls.
package io.confluent.kafka.schemaregistry.client.rest.entities

data class SchemaReference(val name: String, val subject: String, val version: Int)
