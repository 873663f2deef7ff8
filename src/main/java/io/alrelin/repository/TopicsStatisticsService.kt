/*
 * Keeps one TopicStatistics per topic in a concurrent map, seeded from the starting topic list and
 * extended by addIfAbsent or reset. Updates replace a topic's value atomically, and queries return
 * defaults for topics with no entry.
 */
package io.alrelin.repository

import io.alrelin.kafka.models.KTopic
import io.alrelin.repository.models.KTopicOffsets
import io.alrelin.repository.models.KTopicPartition
import io.alrelin.repository.models.TopicStatistics
import java.util.concurrent.ConcurrentHashMap

class TopicsStatisticsService private constructor(topics: List<KTopic>){

    companion object{
        fun startWith(topics: List<KTopic>) : TopicsStatisticsService = TopicsStatisticsService(topics)
    }


    private val stats: ConcurrentHashMap<KTopic, TopicStatistics> = ConcurrentHashMap(
        topics.associateWith { TopicStatistics.start(it) })

    fun updateLastSeenOffsets(topic: KTopic, offsets: KTopicOffsets){
        // When the topic has no entry, compute returns null and leaves the map unchanged, so the
        // update is dropped rather than creating the topic.
        stats.compute(topic) { _, statistics -> statistics?.withLastSeenOffsets(offsets) }
    }

    fun addFailedCheck(partitions: List<KTopicPartition>){
        // Grouping by topic records one failed check per topic; three partitions of one topic add
        // a single check.
        partitions.groupBy { it.topic }
          .forEach { (topic, _) ->  stats.compute(topic) { _, statistics -> statistics?.withFailedCheck() } }
    }

    fun addUselessCheck(topic: KTopic){
        stats.compute(topic) { _, statistics -> statistics?.withUselessCheck() }
    }

    private fun addIfAbsent(topic: KTopic){
        stats.computeIfAbsent(topic) { t -> TopicStatistics.start(t) }
    }

    fun addIfAbsent(topics: Set<KTopic>){
        topics.forEach { addIfAbsent(it) }
    }

    fun reset(topic: KTopic){
        // Unlike the update methods, reset also creates an entry for an unknown topic.
        stats.compute(topic) { t, statistics -> statistics?.reset() ?: TopicStatistics.start(t) }
    }

    fun shouldUpdate(topic: KTopic) : Boolean{
        // An unknown topic gives true here and in endingOffsetsChangedOrUnknown, but false from
        // contains and inError.
        return stats[topic]?.shouldUpdate() ?: true
    }

    fun contains(partition: KTopicPartition) : Boolean{
        return stats[partition.topic]?.contains(partition) ?: false
    }

    fun inError(topic: KTopic): Boolean{
        return stats[topic]?.inError()?: false
    }

    fun endingOffsetsChangedOrUnknown(topic: KTopic, partitions: Map<KTopicPartition, Long>) : Boolean{
        return stats[topic]?.endingOffsetsChanged(partitions)?: true
    }
}
