/*
 * Names one partition of a topic and converts it to and from Kafka's TopicPartition.
 */
package io.alrelin.repository.models

import io.alrelin.kafka.models.KTopic
import io.alrelin.kafka.models.KTopicPartitionInfo
import org.apache.kafka.common.TopicPartition

/**
 * The private constructor means instances come only from the companion factories.
 */
data class KTopicPartition private constructor(
    val topic: KTopic,
    val partition: KPartition
) {
    val asKafka by lazy { TopicPartition(topic.name, partition.partition) }
    /**
     * Renders as name-number, for example orders-3.
     */
    val show by lazy { "${topic.name}-${partition.partition}" }

    companion object {
        fun fromPartitionInfo(info: KTopicPartitionInfo) = KTopicPartition(info.topic, KPartition(info.partition))
        fun fromKafka(tp: TopicPartition) = KTopicPartition(KTopic(tp.topic()), KPartition(tp.partition()))
    }
}
