/*
 * Pairs a consumer group id with a flag saying whether it is simple.
 */
package io.alrelin.kafka.models

data class ConsumerGroup(
  val groupId: String,
  val simple: Boolean
)
