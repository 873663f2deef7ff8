/*
 * A dying state meaning the described group still has a live member.
 */
package io.alrelin.kafka.admin

object StillNotDead: ConsumerGroupDyingState
