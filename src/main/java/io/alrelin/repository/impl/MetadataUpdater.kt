/*
 * Keeps a cached snapshot of the Kafka topic set and their valid partitions, loaded through the
 * admin client. Callers drive refreshes by calling updateIfNecessary, which reloads at most once
 * per 20 seconds. Readers on other threads see whole snapshots through atomic references, and get
 * empty collections until the first successful load.
 */
package io.alrelin.repository.impl

import arrow.core.Either
import io.alrelin.kafka.admin.KafkaAdminSafe
import io.alrelin.kafka.models.KTopic
import io.alrelin.repository.models.KTopicPartition
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.slf4j.LoggerFactory

class MetadataUpdater(val admin: KafkaAdminSafe) {
    private val logger = LoggerFactory.getLogger(this::class.java)

    private val lastUpdate = AtomicLong()
    private val topicsRef = AtomicReference<Set<KTopic>>()
    fun topics(): Set<KTopic> = topicsRef.get() ?: emptySet()

    private val validPartitionsRef = AtomicReference<List<KTopicPartition>>()
    private val validPartitions: List<KTopicPartition>
        get() = validPartitionsRef.get() ?: emptyList()

    /**
     * Keeps only cached partitions whose topic is in the given set; an empty set yields an empty
     * list.
     */
    fun validPartitions(topics: Set<KTopic>): List<KTopicPartition> =
        validPartitions.filter { topics.contains(it.topic) }

    private suspend fun update() {
        when (val topics = admin.listTopics(true)) {
            is Either.Left -> logger.warn(
                "Error updating topics",
                topics.value
            )

            is Either.Right -> {
                val topicsSet = topics.value.toSet()
                // The topic set is published before partitions are described, so readers may
                // briefly see new topics with old partitions.
                topicsRef.set(topicsSet)
                val descriptions = admin.describeTopicsWithoutOffsetsAsList(topicsSet)
                validPartitionsRef.set(descriptions.fold(emptyList()) { acc, description -> acc + description.validPartitions() })
            }
        }

    }

    suspend fun updateIfNecessary(): Boolean {
        // lastUpdate starts at 0, so the first call always refreshes; after a refresh at 100_000
        // ms, a call at 115_000 returns false.
        if (lastUpdate.get() < System.currentTimeMillis() - 20_000) {
            update()
            // Set even when listing fails, so a failed refresh also waits 20 seconds before
            // retrying.
            lastUpdate.set(System.currentTimeMillis())
            return true
        }
        return false
    }
}
