// Stand-in for Confluent's Schema Registry client (not served here): this library only passes it on.
package io.confluent.kafka.schemaregistry.client

/**
 * Empty here, while Confluent's client interface declares many methods.
 */
interface SchemaRegistryClient
