/*
 * Runs an endless flow that, for every topic that is due for a check, finds the offset and
 * timestamp of the newest record in each partition and emits the results through a shared
 * collector. Each cycle refreshes topic metadata when needed and asks the statistics service which
 * topics to check. It then fetches end offsets, and goes further only when they changed, were
 * unknown or the topic is in error. In that case it fetches beginning offsets, seeks each
 * non-empty partition to just before its max offset and polls until every partition yields a
 * record or a time limit passes. The consumer and collector are shared across topics, so topics
 * are processed strictly one after another.
 */
package io.alrelin.repository.impl

import arrow.core.Either
import io.alrelin.kafka.admin.KafkaAdminSafe
import io.alrelin.kafka.config.KafkaConsumerConfig
import io.alrelin.kafka.models.KTopic
import io.alrelin.kafka.plugins.PluginsAwareKafkaConsumer
import io.alrelin.repository.TopicRealtimeMetricsProvider
import io.alrelin.repository.TopicsStatisticsService
import io.alrelin.repository.models.KTopicOffsets
import io.alrelin.repository.models.KTopicPartition
import io.alrelin.repository.models.KUpdate
import io.alrelin.repository.models.Offsets
import io.alrelin.repository.models.PartitionLastWrite
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.apache.kafka.common.TopicPartition
import org.slf4j.LoggerFactory
import kotlin.math.max
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration

class TopicRealtimeMetricsProviderKafkaAdmin(
    private val admin: KafkaAdminSafe,
) : TopicRealtimeMetricsProvider {

    private val logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Holds per-topic last seen offsets, error state and check history. It starts empty and gains
     * topics only when the metadata updater reports a change.
     */
    private val stats = TopicsStatisticsService.startWith(emptyList())

    private val metadataUpdater = MetadataUpdater(admin)

    override fun updates(): Flow<KUpdate> = flow {
        logger.debug("Start monitoring topics last write...")

        // The collector is stored in a lateinit field bound to this flow's collector. The private
        // update methods must only run after updates() has started collecting, or the field access
        // throws. Each new call to updates() replaces the collector.
        topicPartitionUpdateCollector = TopicPartitionUpdateCollector(this)
        while (true) {
            logger.debug("Checking for topics last write update...")

            val updated = metadataUpdater.updateIfNecessary()
            if (updated) {
                stats.addIfAbsent(metadataUpdater.topics())
            }

            // Shuffling changes the order in which due topics are visited from one cycle to the
            // next.
            val mayHaveChangedTopics = metadataUpdater.topics().filter(stats::shouldUpdate).shuffled().toSet()
            val groups = metadataUpdater.validPartitions(mayHaveChangedTopics).groupBy { it.topic }
            for ((topic, partitions) in groups) {
                topicPartitionUpdateCollector.reset()
                // Only partitions unknown to the statistics service are marked Loading, so
                // partitions seen before keep their last value until it is replaced.
                topicPartitionUpdateCollector.storeAndNotify(partitions.filter { !stats.contains(it) }, PartitionLastWrite.Companion.Loading)
                val start = System.currentTimeMillis()
                logger.debug("Start updating topic $topic")
                val kafkaPartitions = partitions.map { it.asKafka }

                // Either.catch turns a thrown exception into Left, so a failure marks every
                // partition of this topic as Error and the loop moves on to the next topic.
                when (val result = Either.catch { consumer.endOffsets(kafkaPartitions) }) {
                    is Either.Left -> {
                        logger.warn("endOffsets failed for topic {}: {}", topic, result.value.message)
                        topicPartitionUpdateCollector.storeAndNotify(partitions, PartitionLastWrite.Companion.Error(result.value))
                    }

                    is Either.Right -> {
                        logger.trace("endOffsets for topic {}: {}", topic, result.value)
                        val offsets = result.value.mapKeys { KTopicPartition.fromKafka(it.key) }

                        val isAnyOffsetChangedOrNew = stats.endingOffsetsChangedOrUnknown(topic, offsets)
                        // A topic in error is re-read even when its end offsets are unchanged, so
                        // partitions can leave the error state.
                        if (stats.inError(topic)) {
                            logger.debug("Topic ${topic} has partitions in error, forcing update (ending offsets changed=$isAnyOffsetChangedOrNew)...")
                            updateBecauseOffsetsChangedOrUnknown(topic, partitions, kafkaPartitions, result.value)
                        } else if (!isAnyOffsetChangedOrNew) {
                            logger.debug("Ending offsets changed for topic ${topic}, ignoring...")
                            // Unchanged offsets skip the expensive read and are recorded as a
                            // useless check.
                            stats.addUselessCheck(topic)
                        } else {
                            logger.debug("Ending offsets changed for topic ${topic}, processing...")
                            updateBecauseOffsetsChangedOrUnknown(topic, partitions, kafkaPartitions, result.value)
                        }
                    }
                }
                logger.debug("Update topic last write done for {} in {}ms", topic, System.currentTimeMillis() - start)
                // Runs after every topic, whatever the outcome above.
                topicPartitionUpdateCollector.notifyForTopic()
            }

            delay(delayBetweenChecks)
        }
    }

    private suspend fun updateBecauseOffsetsChangedOrUnknown(
        topic: KTopic,
        partitions: List<KTopicPartition>,
        kafkaPartitions: List<TopicPartition>,
        endOffsets: Map<TopicPartition, Long>
    ) {
        // Beginning offsets are fetched only when a read is needed, which saves a broker call for
        // unchanged topics.
        when (val resultBeginning = Either.catch { consumer.beginningOffsets(kafkaPartitions) }) {
            is Either.Left -> {
                logger.warn("beginningOffsets failed for topic {}: {}", topic, resultBeginning.value.message)
                topicPartitionUpdateCollector.storeAndNotify(partitions, PartitionLastWrite.Companion.Error(resultBeginning.value))
            }

            is Either.Right -> {
                logger.trace("beginningOffsets for topic {}: {}", topic, resultBeginning.value)
                // Keys from both maps are merged. Each key must be present in both maps, or the !!
                // lookups throw.
                val partitionOffsets = KTopicOffsets(topic, (resultBeginning.value.keys + endOffsets.keys).associate {
                    KTopicPartition.fromKafka(it) to Offsets(
                        resultBeginning.value[it]!!,
                        endOffsets[it]!!,
                    )
                })

                updateBecauseOffsetsChangedOrUnknown(topic, partitions, partitionOffsets)
            }
        }
    }

    private suspend fun updateBecauseOffsetsChangedOrUnknown(
        topic: KTopic,
        partitions: List<KTopicPartition>,
        offsets: KTopicOffsets
    ) {
        // The offsets are saved first, so the next cycle compares end offsets against these
        // values.
        stats.updateLastSeenOffsets(topic, offsets)

        val emptyPartitions = offsets.emptyPartitions
        topicPartitionUpdateCollector.storeAndNotify(emptyPartitions, PartitionLastWrite.Companion.Empty)

        // This comparison assumes that every empty partition is also in partitions.
        if (partitions.size == emptyPartitions.size) {
            logger.trace("All partitions of topic $topic are empty, ignoring...")
        } else {
            val partitionsWithData = partitions.minus(emptyPartitions)

            // The consumer is shared, so partitions paused while handling an earlier topic stay
            // paused until they are resumed here.
            val paused = consumer.paused()
            if (paused.size > 0) {
                logger.debug("Resuming previously ${paused.map { "${it.topic()}-${it.partition()}" }} partitions")
                consumer.resume(paused)
            }

            consumer.assign(partitionsWithData.map { it.asKafka })
            partitionsWithData.forEach {
                // Seeks one below the max offset and never below 0. For example, a max of 42 seeks
                // to 41 and reads the last record, while a max of 0 seeks to 0 instead of -1.
                consumer.seek(it.asKafka, max((offsets.max(it) - 1), 0L))
            }

            val pausedPartitions = mutableListOf<KTopicPartition>()

            try {
                val timeLimit = System.currentTimeMillis() + topicPartitionsConsumeTimeout
                var timeout = false
                // Stops once each partition with data has been paused or the deadline has passed.
                // Because each poll waits up to one second, the loop can overrun the limit by
                // about that long.
                while (pausedPartitions.size < partitionsWithData.size && !timeout) {
                    logger.trace("Paused/Expected: " + pausedPartitions.size + "/" + partitionsWithData.size)
                    val records = consumer.poll(1.seconds.toJavaDuration())
                    val recordIterator = records.iterator()
                    while (recordIterator.hasNext()) {
                        val record = recordIterator.next()
                        val ktp = partitionsWithData.firstOrNull {
                            it.topic.name == record.topic() && it.partition.partition == record.partition()
                        }
                        if (ktp != null) {
                            // The first record seen for a partition becomes its last-write value,
                            // and pausing stops any further fetches from it.
                            topicPartitionUpdateCollector.storeAndNotify(ktp, PartitionLastWrite.Companion.LastOffsetAndTimestamp.from(record))
                            pausedPartitions.add(ktp)
                            logger.trace("Pausing {}-{} ({}/{})", record.topic(), record.partition(), pausedPartitions.size, partitionsWithData.size)
                            consumer.pause(listOf(TopicPartition(record.topic(), record.partition())))
                        } else {
                            logger.warn("Ignoring unexpected record from {}-{}", record.topic(), record.partition())
                        }
                    }
                    // The deadline is checked only after a whole poll batch has been handled.
                    timeout = System.currentTimeMillis() > timeLimit
                }

                val didntFinish = pausedPartitions.size < partitionsWithData.size && timeout
                if (didntFinish) {
                    val leftoversTp = partitionsWithData.minus(pausedPartitions)
                    logger.debug("Timeout waiting for data: {}: {}", topic, leftoversTp.map { it.partition.partition }.joinToString(", "))
                    leftoversTp.forEach {
                        // Partitions that returned no record in time are reported with their max
                        // offset only.
                        topicPartitionUpdateCollector.storeAndNotify(it, PartitionLastWrite.Companion.LastOffsetNoRecord(offsets.max(it)))
                    }

                    stats.addFailedCheck(leftoversTp)
                }
            } catch (e: Exception) {
                val leftoversTp = partitionsWithData.minus(pausedPartitions)
                logger.warn("Error updating waiting for data: {}: {}: {}", topic, leftoversTp.map { it.partition.partition }.joinToString(", "), e.message)
                // Every partition with data is overwritten with the error status, including those
                // already reported above, but only the leftovers are counted as failed checks.
                partitionsWithData.forEach {
                    topicPartitionUpdateCollector.storeAndNotify(it, PartitionLastWrite.Companion.LastOffsetWithError(offsets.max(it), e))
                }

                stats.addFailedCheck(leftoversTp)
            }


        }
    }

    /**
     * The consumer is created lazily on first use. read_uncommitted makes it return records from
     * open or aborted transactions too, so the newest offset can be read.
     */
    private val consumer: PluginsAwareKafkaConsumer<ByteArray, ByteArray> by lazy {
        admin.makeBytesConsumer(KafkaConsumerConfig().copy(isolationLevel = "read_uncommitted"))
    }
    private lateinit var topicPartitionUpdateCollector: TopicPartitionUpdateCollector

    companion object {
        /**
         * This is the pause between full cycles over all topics.
         */
        private val delayBetweenChecks = 10.seconds

        // Compared against System.currentTimeMillis(), so kept in milliseconds
        private val topicPartitionsConsumeTimeout = 5.seconds.inWholeMilliseconds
    }
}
