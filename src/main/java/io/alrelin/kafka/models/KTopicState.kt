/*
 * Result of describing a topic: either the failure or its partition list.
 */
package io.alrelin.kafka.models

sealed interface KTopicState {
    class InError(val ex: Throwable) : KTopicState
    class Healthy(val partitions: List<KTopicPartitionInfo>) : KTopicState
}
