/*
 * Holds a topic's name and whether it is flagged as internal.
 */
package io.alrelin.kafka.models

data class Topic(
    val name: String,
    val internal: Boolean
)
