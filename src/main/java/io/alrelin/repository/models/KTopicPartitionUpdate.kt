/*
 * Pairs a topic partition with its last write as one kind of KUpdate.
 */
package io.alrelin.repository.models

data class KTopicPartitionUpdate(
    val topic: KTopicPartition,
    val partitionLastWrite: PartitionLastWrite
) : KUpdate {
    val topicName: String = topic.topic.name
    val partition: Int = topic.partition.partition
}
