/*
 * Collects last-write records per partition and emits a per-partition update into the given flow
 * as each one is stored. notifyForTopic then emits one topic-level update built from all stored
 * writes. Call reset before the next topic so stale partitions and the remembered topic are
 * cleared.
 */
package io.alrelin.repository.impl

import io.alrelin.kafka.models.KTopic
import io.alrelin.repository.models.KPartition
import io.alrelin.repository.models.KTopicPartition
import io.alrelin.repository.models.KTopicPartitionUpdate
import io.alrelin.repository.models.KTopicUpdate
import io.alrelin.repository.models.KUpdate
import io.alrelin.repository.models.PartitionLastWrite
import io.alrelin.repository.models.TopicLastWrite
import kotlinx.coroutines.flow.FlowCollector

class TopicPartitionUpdateCollector(private val flow: FlowCollector<KUpdate>) {
    private var currentTopic: KTopic? = null
    private val partitionLastWrites = mutableMapOf<KPartition, PartitionLastWrite>()

    suspend fun storeAndNotify(partitions: List<KTopicPartition>, lastWrite: PartitionLastWrite) = partitions.forEach {
        storeAndNotify(it, lastWrite)
    }

    suspend fun storeAndNotify(partition: KTopicPartition, lastWrite: PartitionLastWrite) {
        // Only the first partition stored after a reset fixes the topic; later partitions leave it
        // unchanged.
        if (currentTopic == null) {
            currentTopic = partition.topic
        }

        // Keyed by partition alone, so a second write for the same partition replaces the first.
        partitionLastWrites[partition.partition] = lastWrite
        flow.emit(KTopicPartitionUpdate(partition, lastWrite))
    }

    suspend fun notifyForTopic() {
        // Emits nothing if no partition was stored since the last reset.
        currentTopic?.run {
            flow.emit(KTopicUpdate(this, topicWrite()))
        }
    }

    fun reset() {
        currentTopic = null
        partitionLastWrites.clear()
    }

    private fun topicWrite(): TopicLastWrite =
        TopicLastWrite.fromPartitionLastWrites(partitionLastWrites)
}
