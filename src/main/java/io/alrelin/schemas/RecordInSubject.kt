/*
 * Builds a `RecordInSubject` from a parsed registry schema, choosing the namespace and schema text
 * by schema type. The constructor is private, so `fromSchema` is the only way to create one.
 */
package io.alrelin.schemas

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.avro.AvroSchema
import io.confluent.kafka.schemaregistry.json.JsonSchema
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema

data class RecordInSubject private  constructor(
    val namespace: String,
    val name: String,
    val schema: String,
    val nested: Boolean = false,
) {
    companion object {
        fun fromSchema(
            schema: ParsedSchema,
            nested: Boolean,
        ): RecordInSubject {
            // Protobuf uses its package name and `schema.toString()`. Avro uses its namespace and
            // the raw schema text. JSON and any other type get an empty namespace, and a null
            // package or namespace also becomes an empty string.
            return when (schema) {
                is ProtobufSchema -> {
                    RecordInSubject(
                        namespace = schema.rawSchema().packageName ?: "",
                        name = schema.name(),
                        schema = schema.toString(),
                        nested = nested
                    )
                }

                is AvroSchema -> {
                    RecordInSubject(
                        namespace = schema.rawSchema().namespace ?: "",
                        name = schema.name(),
                        schema = schema.rawSchema().toString(),
                        nested = nested,
                    )
                }

                is JsonSchema -> {
                    RecordInSubject(
                        namespace = "",
                        name = schema.name(),
                        schema = schema.rawSchema().toString(),
                        nested = nested,
                    )
                }
                else -> RecordInSubject(
                    namespace = "",
                    name = schema.name(),
                    schema = schema.rawSchema().toString(),
                    nested = nested,
                )
            }
        }
    }
}
