/*
 * Declares suspending schema parsing that may return null instead of a schema of type T.
 */
package io.alrelin.schemas

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference

interface SafeSchemaProvider<T: ParsedSchema> {
    suspend fun parseSchema(schemaString: String, references: List<SchemaReference>): T?
}
