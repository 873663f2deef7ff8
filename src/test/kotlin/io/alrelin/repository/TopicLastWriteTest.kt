/*
 * Checks how last-write times are derived: a live pass of the admin-backed realtime metrics
 * provider over freshly produced topics, folding per-partition results into one per topic, the
 * bookkeeping that decides when statistics need refreshing, and empty-partition detection. Only
 * the first test uses the shared broker; the others build values through the helpers below.
 */
package io.alrelin.repository

import io.alrelin.TestBroker
import io.alrelin.kafka.models.KTopic
import io.alrelin.repository.impl.TopicRealtimeMetricsProviderKafkaAdmin
import io.alrelin.repository.models.KPartition
import io.alrelin.repository.models.KTopicOffsets
import io.alrelin.repository.models.KTopicPartition
import io.alrelin.repository.models.KTopicPartitionUpdate
import io.alrelin.repository.models.KTopicUpdate
import io.alrelin.repository.models.Offsets
import io.alrelin.repository.models.PartitionLastWrite
import io.alrelin.repository.models.PartitionLastWrite.Companion.LastOffsetAndTimestamp
import io.alrelin.repository.models.TopicLastWrite
import io.alrelin.repository.models.TopicStatistics
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.kafka.common.TopicPartition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

class TopicLastWriteTest {

    /**
     * Expected timestamps are UTC LocalDateTime values built from the same epoch millis the
     * records were produced with.
     */
    private fun utc(millis: Long) = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC)
    private fun partition(topic: String, p: Int) = KTopicPartition.fromKafka(TopicPartition(topic, p))
    /**
     * Each pair holds a partition's beginning and end offsets, numbered from 0 in argument order,
     * all for topic t.
     */
    private fun offsets(vararg endings: Pair<Long, Long>) =
        KTopicOffsets(KTopic("t"), endings.mapIndexed { p, (beginning, ending) -> partition("t", p) to Offsets(beginning, ending) }.toMap())

    @Test
    fun `the first pass gives each partition's last write and each topic's latest, or Empty`() = runBlocking {
        listOf("lw-two" to 2, "lw-one" to 1, "lw-empty" to 1).forEach { (topic, partitions) -> TestBroker.createTopic(topic, partitions) }
        // The time is truncated to a whole second and set one minute back, so 1_700_000_123_456
        // becomes 1_700_000_063_000.
        val t0 = System.currentTimeMillis() / 1000 * 1000 - 60_000
        TestBroker.produce("lw-two", 0, t0 to "a", t0 + 5_000 to "b")
        TestBroker.produce("lw-two", 1, t0 + 9_000 to "c")
        TestBroker.produce("lw-one", 0, t0 + 1_000 to "d")

        // The shared broker may hold other tests' topics, so only updates for these three are
        // recorded.
        val ours = setOf("lw-two", "lw-one", "lw-empty")
        val partitions = mutableMapOf<String, PartitionLastWrite>()
        val topics = mutableMapOf<String, TopicLastWrite>()
        withTimeout(60_000) {
            TopicRealtimeMetricsProviderKafkaAdmin(TestBroker.adminSafe).updates().takeWhile { update ->
                when (update) {
                    is KTopicPartitionUpdate -> if (update.topicName in ours) partitions["${update.topicName}-${update.partition}"] = update.partitionLastWrite
                    is KTopicUpdate -> if (update.topic.name in ours) topics[update.topic.name] = update.topicLastWrite
                }
                // Collection stops once all three topics have a topic-level result. The partition
                // map is then expected to be complete, so each partition's update must arrive
                // before its topic's update.
                topics.size < ours.size
            }.collect()
        }

        // Partition 0 of lw-two got two records, so its last offset is 1 at t0 + 5 s. A partition
        // never written to is Empty.
        assertEquals(mapOf(
            "lw-two-0" to LastOffsetAndTimestamp(1, utc(t0 + 5_000)),
            "lw-two-1" to LastOffsetAndTimestamp(0, utc(t0 + 9_000)),
            "lw-one-0" to LastOffsetAndTimestamp(0, utc(t0 + 1_000)),
            "lw-empty-0" to PartitionLastWrite.Companion.Empty,
        ), partitions)
        assertEquals(mapOf(
            "lw-two" to TopicLastWrite.Companion.Timestamp(utc(t0 + 9_000)),
            "lw-one" to TopicLastWrite.Companion.Timestamp(utc(t0 + 1_000)),
            "lw-empty" to TopicLastWrite.Companion.Empty,
        ), topics)
    }

    @Test
    fun `a topic's last write is its latest timestamp, and Loading, Unknown and errors stick`() {
        // Wraps partition results as partitions 0, 1, and so on, in argument order.
        fun of(vararg writes: PartitionLastWrite) =
            TopicLastWrite.fromPartitionLastWrites(writes.mapIndexed { p, write -> KPartition(p) to write }.toMap())
        val early = LastOffsetAndTimestamp(3, utc(1_000))
        val late = LastOffsetAndTimestamp(4, utc(9_000))
        val error = PartitionLastWrite.Companion.Error(IllegalStateException("down"))

        // Empty partitions are ignored and the latest of 1 s and 9 s wins, whatever the order.
        assertEquals(TopicLastWrite.Companion.Timestamp(utc(9_000)), of(PartitionLastWrite.Companion.Empty, late, PartitionLastWrite.Companion.Empty, early))
        assertEquals(9_000L, late.millisUTC)
        assertEquals(9_000L, of(early, late).millisUTC)
        // Loading, Unknown and Error each override any timestamp, and the error keeps its
        // exception.
        assertEquals(TopicLastWrite.Companion.Loading, of(PartitionLastWrite.Companion.Loading, late))
        assertEquals(TopicLastWrite.Companion.Unknown, of(early, PartitionLastWrite.Companion.Unknown, late))
        assertEquals(TopicLastWrite.Companion.InError(error.ex), of(early, error, late))
        // A last offset with no readable record also puts the topic in error, and no partitions at
        // all give Unknown.
        assertInstanceOf(TopicLastWrite.Companion.InError::class.java, of(early, PartitionLastWrite.Companion.LastOffsetNoRecord(7)))
        assertEquals(TopicLastWrite.Companion.Unknown, of())
    }

    @Test
    fun `statistics change only on larger end offsets, and failed checks put them in error`() {
        val start = TopicStatistics.start(KTopic("t"))
        assertTrue(start.shouldUpdate())
        // A fresh entry is due for update and treats any end offset, even 0, as a change.
        assertTrue(start.endingOffsetsChanged(mapOf(partition("t", 0) to 0L)))

        val changed = start.withLastSeenOffsets(offsets(0L to 10L))
        assertTrue(changed.contains(partition("t", 0)))
        assertFalse(changed.endingOffsetsChanged(mapOf(partition("t", 0) to 10L)))
        assertTrue(changed.endingOffsetsChanged(mapOf(partition("t", 0) to 11L)))
        // Only the end offset counts: moving the beginning from 0 to 5 with the end still at 10
        // counts one check without change.
        assertEquals(1, changed.withLastSeenOffsets(offsets(5L to 10L)).checkWithoutChangeCount)

        assertTrue(changed.withFailedCheck().inError())
        // A later successful read clears the failed state.
        assertFalse(changed.withFailedCheck().withLastSeenOffsets(offsets(0L to 12L)).inError())

        // never changed since the start: stale however often it was checked
        assertTrue((1..4).fold(start) { stats, _ -> stats.withUselessCheck() }.shouldUpdate())
    }

    @Test
    fun `a partition is empty when it ends at zero or its beginning reached its end`() {
        // [0,0] ends at zero and [5,5] has its beginning at its end, while [0,3] and [2,7] still
        // hold records.
        assertEquals(listOf(partition("t", 0), partition("t", 1)), offsets(0L to 0L, 5L to 5L, 0L to 3L, 2L to 7L).emptyPartitions)
    }
}
