/*
 * Represents what is known about a partition's most recent write: unknown, loading, empty, failed,
 * an offset without a readable record, or an offset with its timestamp. Only the last of these
 * overrides millisUTC, so every other state reports null.
 */
package io.alrelin.repository.models

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

import org.apache.kafka.clients.consumer.ConsumerRecord

sealed class PartitionLastWrite {
    companion object {
        object Unknown : PartitionLastWrite()
        object Loading : PartitionLastWrite()
        object Empty : PartitionLastWrite()
        data class Error(val ex: Throwable) : PartitionLastWrite()
        data class LastOffsetWithError(val lastOffset: Long, val ex: Exception) : PartitionLastWrite()
        data class LastOffsetNoRecord(val lastOffset: Long) : PartitionLastWrite()
        data class LastOffsetAndTimestamp(val lastOffset: Long, val lastTimestamp: LocalDateTime) : PartitionLastWrite() {
            override val millisUTC = lastTimestamp.toInstant(ZoneOffset.UTC).toEpochMilli()
            companion object {
                // The record's epoch-millisecond timestamp is read in UTC, so millisUTC returns it
                // unchanged, e.g. 0 becomes 1970-01-01T00:00 and converts back to 0.
                fun from(record: ConsumerRecord<*, *>) = LastOffsetAndTimestamp(record.offset(), LocalDateTime.ofInstant(Instant.ofEpochMilli(record.timestamp()), ZoneOffset.UTC))
            }
        }
    }
    open val millisUTC: Long? = null
}
