package io.alrelin.schemas

/**
 * Data class to represent a schema field
 *
 * @property name full field name
 * @property type type of the field
 * @property optionality is the field optional or required in a dataset
 *
 */
data class SchemaField(
    val name: String,
    val type: String,
    val optionality: RequiredOrOptional,
    val possibleValues: String? = "",
    val default: String? = "",
    val doc: String? = "",
)
