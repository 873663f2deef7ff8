/*
 * Pairs a topic with either its partition details or the error raised while describing it. The
 * constructor is private, so instances come only from fromKafka or fromError. Sorting compares the
 * topics by name.
 */
package io.alrelin.kafka.models

import io.alrelin.repository.models.KTopicPartition
import org.apache.kafka.clients.admin.TopicDescription

data class KTopicDescription private constructor(
    val topic: KTopic,
    val state: KTopicState,
) : Comparable<KTopicDescription> {
    override fun compareTo(other: KTopicDescription): Int {
        return compareValues(topic, other.topic)
    }

    /**
     * A topic in error yields no partitions, while a healthy one converts each partition info
     * through KTopicPartition.fromPartitionInfo.
     */
    fun validPartitions(): List<KTopicPartition> {
        return when (state) {
            is KTopicState.InError -> emptyList()
            is KTopicState.Healthy -> state.partitions.map { KTopicPartition.fromPartitionInfo(it) }
        }
    }

    companion object {
        fun fromError(topic: KTopic, ex: Throwable): KTopicDescription {
            return KTopicDescription(topic, KTopicState.InError(ex))
        }

        fun fromKafka(topic: TopicDescription): KTopicDescription {
            return KTopicDescription(
                KTopic(topic.name()),
                topic.partitions().map { KTopicPartitionInfo.fromKafka(topic.name(), it) }.let { KTopicState.Healthy(it) },
            )
        }
    }
}
