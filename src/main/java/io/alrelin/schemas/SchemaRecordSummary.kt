/*
 * Holds a record name together with a field count, with value-based equality.
 */
package io.alrelin.schemas

data class SchemaRecordSummary(
    val record: String,
    val fieldsCount: Int
)
