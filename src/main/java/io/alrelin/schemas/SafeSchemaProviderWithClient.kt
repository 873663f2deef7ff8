/*
 * Adapts a registry `SchemaProvider` to `SafeSchemaProvider`. Construction configures the provider
 * with the registry client as its version fetcher. Each parse runs on the IO dispatcher, and the
 * result is cast to T.
 */
package io.alrelin.schemas

import io.alrelin.common.asNullable
import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.SchemaProvider
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SafeSchemaProviderWithClient<T : ParsedSchema>(
    private val provider: SchemaProvider,
    client: SchemaRegistryClient
) : SafeSchemaProvider<T>,
    CoroutineScope by CoroutineScope(Dispatchers.IO) {

    init {
        provider.configure(mapOf(SchemaProvider.SCHEMA_VERSION_FETCHER_CONFIG to client))
    }

    override suspend fun parseSchema(schemaString: String, references: List<SchemaReference>): T? {
        // `coroutineContext` here is the class's own scope context, so the blocking parse runs on
        // `Dispatchers.IO`.
        return withContext(coroutineContext) {
            provider.parseSchema(schemaString, references).asNullable() as? T
        }
    }
}
