/*
 * Derives a topic-level last-write state from per-partition PartitionLastWrite values.
 * fromPartitionLastWrite translates a single state, and fromPartitionLastWrites folds over every
 * partition, seeding with the first entry's translation and then combining each further entry with
 * the running result. Only Timestamp overrides millisUTC, giving its epoch milliseconds in UTC;
 * other states report null.
 */
package io.alrelin.repository.models

import io.alrelin.common.max

import java.time.LocalDateTime
import java.time.ZoneOffset

sealed class TopicLastWrite {
    companion object {
        object Unknown : TopicLastWrite()
        object Loading : TopicLastWrite()
        object Empty : TopicLastWrite()
        data class Timestamp(val timestamp: LocalDateTime) : TopicLastWrite() {
            override val millisUTC = timestamp.toInstant(ZoneOffset.UTC).toEpochMilli()
        }
        data class InError(val ex: Throwable): TopicLastWrite()

        /**
         * Empty carries over as Empty, while every failure and an offset whose latest record could
         * not be read collapse into InError, the last with a synthesized exception.
         */
        fun fromPartitionLastWrite(lastWrite: PartitionLastWrite) = when(lastWrite) {
            PartitionLastWrite.Companion.Unknown -> Unknown
            PartitionLastWrite.Companion.Loading -> Loading
            PartitionLastWrite.Companion.Empty -> Empty
            is PartitionLastWrite.Companion.Error -> InError(lastWrite.ex)
            is PartitionLastWrite.Companion.LastOffsetWithError -> InError(lastWrite.ex)
            is PartitionLastWrite.Companion.LastOffsetNoRecord -> InError(Exception("Unknown. Could not consume the latest record. Is this a transactional topic?"))
            is PartitionLastWrite.Companion.LastOffsetAndTimestamp -> Timestamp(lastWrite.lastTimestamp)
        }

        // Unknown, Loading or an error stops the aggregation; otherwise the latest timestamp across partitions is kept
        fun fromPartitionLastWrites(partitions: Map<KPartition, PartitionLastWrite>) = partitions.entries.fold<Map.Entry<KPartition, PartitionLastWrite>, TopicLastWrite?>(null) { acc, partition ->
            when {
                // The first partition seeds the accumulator; with no partitions at all the fold
                // stays null and the result falls back to Unknown.
                acc == null -> fromPartitionLastWrite(partition.value)
                acc == Unknown -> acc
                acc == Loading -> acc
                // These states are final: later partitions are skipped, so the error kept is the
                // one from the first failing partition in map iteration order.
                acc is InError -> acc
                else -> when (val parLastWrite = partition.value) {
                    PartitionLastWrite.Companion.Unknown -> Unknown
                    PartitionLastWrite.Companion.Loading -> Loading
                    // An empty partition changes nothing, so the topic ends up Empty only when
                    // every partition is Empty.
                    PartitionLastWrite.Companion.Empty -> acc
                    is PartitionLastWrite.Companion.Error -> InError(parLastWrite.ex)
                    is PartitionLastWrite.Companion.LastOffsetWithError -> InError(parLastWrite.ex)
                    is PartitionLastWrite.Companion.LastOffsetNoRecord -> InError(Exception("Unknown. Could not consume the latest record of the partition ${partition.key.partition}. Is this a transactional topic ?"))
                    is PartitionLastWrite.Companion.LastOffsetAndTimestamp -> when {
                        acc == Unknown -> Timestamp(parLastWrite.lastTimestamp)
                        acc == Empty -> Timestamp(parLastWrite.lastTimestamp)
                        // For partitions written at 10:00 and 12:00 the result is
                        // Timestamp(max(12:00, 10:00)), the latest write across the topic.
                        acc is Timestamp -> Timestamp(
                            max(
                                parLastWrite.lastTimestamp,
                                acc.timestamp
                            )
                        )

                        else -> acc
                    }
                }
            }
        } ?: Unknown
    }

    open val millisUTC: Long? = null
}
