/*
 * Wraps a topic name as an inline value class ordered by name.
 */
package io.alrelin.kafka.models

@JvmInline
value class KTopic(val name: String) : Comparable<KTopic> {
    override fun compareTo(other: KTopic): Int {
        return compareValues(name, other.name)
    }
}
