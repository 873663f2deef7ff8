/*
 * Named consumer group, ordered by case-sensitive string comparison of its name.
 */
package io.alrelin.kafka.models

data class KConsumerGroup(val name: String) : Comparable<KConsumerGroup> {
  override fun compareTo(other: KConsumerGroup) = name compareTo other.name
}
