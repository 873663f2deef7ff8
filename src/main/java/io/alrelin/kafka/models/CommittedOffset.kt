/*
 * Records the committed offset of one partition of one topic.
 */
package io.alrelin.kafka.models

data class CommittedOffset(
  val topic: String,
  val partition: Int,
  val offset: OffsetValue
)
