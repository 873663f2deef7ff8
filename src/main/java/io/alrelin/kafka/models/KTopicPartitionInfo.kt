/*
 * Holds one partition's topic, index, leader, replicas and in-sync replicas. fromKafka builds it
 * from a Kafka TopicPartitionInfo and converts every node through KNode.fromKafka, so a null
 * leader becomes InError. toKafka keeps only the topic and index to produce a TopicPartition key.
 */
package io.alrelin.kafka.models

import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.TopicPartitionInfo

data class KTopicPartitionInfo private constructor(
    val topic: KTopic,
    val partition: Int,
    val leader: KNode,
    val replicas: List<KNode>,
    val isr: List<KNode>,
) {
    fun toKafka(): TopicPartition {
        return TopicPartition(topic.name, partition)
    }

    companion object {
        fun fromKafka(topic: String, partition: TopicPartitionInfo) = KTopicPartitionInfo(
            KTopic(topic),
            partition.partition(),
            KNode.fromKafka(partition.leader()),
            partition.replicas().map { KNode.fromKafka(it) },
            partition.isr().map { KNode.fromKafka(it) },
        )
    }
}
