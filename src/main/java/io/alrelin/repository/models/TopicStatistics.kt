/*
 * Keeps an immutable record of polling results for one topic: when it was last checked, when it
 * last changed, counts of checks with no change and with errors, and the offsets last seen. Each
 * outcome returns a new copy through `copy`. `withLastSeenOffsets` records a successful read, and
 * `withFailedCheck` records a failed one. `shouldUpdate` uses these counters and timestamps to
 * decide whether the topic should be polled again. `start` and `reset` begin from
 * `LocalDateTime.MIN` with empty offsets.
 */
package io.alrelin.repository.models

import io.alrelin.common.epochMillis
import io.alrelin.kafka.models.KTopic
import java.time.LocalDateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory

data class TopicStatistics private constructor(
    val topic: KTopic,
    val lastCheck: LocalDateTime,
    val lastChange: LocalDateTime,
    val checkWithoutChangeCount: Int,
    val checkWithErrors: Int,
    val lastOffsetsSeen: KTopicOffsets
) {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    fun withLastSeenOffsets(offsets: KTopicOffsets): TopicStatistics {
        // Only a strictly larger sum counts as a change. An equal or smaller sum, such as 100
        // followed by 90, is counted as a check without change, and the stored offsets are kept.
        return if (offsets.sumEndings > lastOffsetsSeen.sumEndings) {
            logger.debug("Changes detected for topic ${offsets.topic}")
            withChange(offsets)
        } else {
            logger.debug("No changes detected for topic ${offsets.topic} ($checkWithoutChangeCount, $checkWithErrors)")
            withUselessCheck()
        }
    }

    fun withFailedCheck(): TopicStatistics {
        return copy(
            lastCheck = LocalDateTime.now(),
            checkWithErrors = checkWithErrors + 1
        )
    }

    fun reset(): TopicStatistics = start(topic)

    fun shouldUpdate(): Boolean {
        // With 4 or more checks without change, no errors, and both the last check and the last
        // change within the past minute, only the random 1% chance can return true. At 5 or more
        // errors, the error clause no longer applies.
        return Math.random() < 0.01 ||
            (checkWithErrors > 0 && checkWithErrors < 5) ||
            noCheckSinceMinutes(1) ||
            noChangeSinceMinutes(1) ||
            checkWithoutChangeCount < 4
    }
    fun contains(partition: KTopicPartition): Boolean = lastOffsetsSeen.offsets(partition) != null

    fun inError(): Boolean = checkWithErrors > 0
    fun endingOffsetsChanged(endingOffsets: Map<KTopicPartition, Long>) : Boolean {
        // Compares sums for inequality, so a smaller sum also counts as changed here, unlike in
        // `withLastSeenOffsets`.
        return !lastOffsetsSeen.hasOffsets() || (
            lastOffsetsSeen.sumEndings != endingOffsets.values.sum()
            )

    }

    internal fun withUselessCheck(): TopicStatistics {
        return copy(
            lastCheck = LocalDateTime.now(),
            checkWithoutChangeCount = checkWithoutChangeCount + 1
        )
    }

    private fun withChange(offsets: KTopicOffsets): TopicStatistics {
        return copy(
            lastCheck = LocalDateTime.now(),
            lastChange = LocalDateTime.now(),
            checkWithoutChangeCount = 0,
            checkWithErrors = 0,
            lastOffsetsSeen = offsets
        )
    }

    private fun noCheckSinceMinutes(min: Long): Boolean {
        return System.currentTimeMillis() - lastCheck.epochMillis() > min * 60000
    }

    private fun noChangeSinceMinutes(min: Long): Boolean {
        return System.currentTimeMillis() - lastChange.epochMillis() > min * 60000
    }

    companion object {
        fun start(topic: KTopic) = TopicStatistics(topic, LocalDateTime.MIN, LocalDateTime.MIN, 0, 0, KTopicOffsets(topic, mapOf()))
    }
}
