/*
 * Wraps one Kafka Admin client, created from the given properties when the object is built, behind
 * suspend functions and a channel. Each Kafka future is turned into a CompletionStage and awaited,
 * so callers suspend instead of blocking a thread, and failures of listing, resetting and removal
 * come back as Left through Either.catch. An offset reset first describes the topics to learn
 * their partitions, then lists the earliest or latest offset of each, then commits those offsets
 * for the group. The group watcher runs in this object's own IO scope, and the bytes consumer
 * reuses the same properties.
 */
package io.alrelin.kafka.admin

import arrow.core.Either
import io.alrelin.kafka.config.KafkaConsumerConfig
import io.alrelin.kafka.models.KConsumerGroup
import io.alrelin.kafka.models.KConsumerGroupDescription
import io.alrelin.kafka.models.KTopic
import io.alrelin.kafka.models.KTopicDescription
import io.alrelin.kafka.plugins.PluginsAwareKafkaConsumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.admin.ListTopicsOptions
import org.apache.kafka.clients.admin.OffsetSpec
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.common.KafkaFuture
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import java.util.Properties
import kotlin.time.Duration.Companion.milliseconds

/**
 * Kafka admin operations on one cluster, built from the cluster's client properties. Failures come
 * back as values (Either, or a dying state) instead of being thrown.
 */
class KafkaAdminSafe(private val properties: Properties) : CoroutineScope by CoroutineScope(Dispatchers.IO) {

    /**
     * Made once when the object is built and shared by every call below.
     */
    private val admin = Admin.create(properties)

    suspend fun listTopics(listInternal: Boolean): Either<Throwable, List<KTopic>> = Either.catch {
        // names() gives the set of topic names, each wrapped as a KTopic; with listInternal false,
        // Kafka leaves internal topics out.
        admin.listTopics(ListTopicsOptions().listInternal(listInternal)).names().await().map(::KTopic)
    }

    /**
     * One description per topic; a topic whose description failed holds its error.
     */
    suspend fun describeTopicsWithoutOffsetsAsList(topics: Set<KTopic>): List<KTopicDescription> {
        // One describe request covers all topics, and topicNameValues gives each name its own
        // future, so one topic's failure does not fail the others.
        val futures = admin.describeTopics(topics.map { it.name }).topicNameValues()
        // Results follow the order of the input set; if Kafka returned no future for a name,
        // getValue throws inside Either.catch, which also turns that into an error description.
        return topics.map { topic ->
            Either.catch { futures.getValue(topic.name).await() }
                .fold({ KTopicDescription.fromError(topic, it) }, { KTopicDescription.fromKafka(it) })
        }
    }

    /**
     * Describes the group until it has no live member; the channel gets every state and is closed
     * after Dead or ErrorWhileWaiting.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun waitForConsumerGroupToDie(group: KConsumerGroup): ReceiveChannel<ConsumerGroupDyingState> = produce {
        // Each round sends a fresh describe request, because a description is only a snapshot of
        // the group.
        do {
            // A failed describe reaches fromDescription as a Left instead of ending the producer
            // with an exception.
            val state = ConsumerGroupDyingState.fromDescription(Either.catch {
                KConsumerGroupDescription.fromKafka(admin.describeConsumerGroups(listOf(group.name)).describedGroups().getValue(group.name).await())
            })
            // The produce channel has no buffer, so send suspends until the receiver takes the
            // state and polling runs at the receiver's pace.
            send(state)
            // The pause comes only before another round; any state other than StillNotDead ends
            // the loop, and produce then closes the channel.
            if (state == StillNotDead) delay(delayBetweenGroupChecks)
        } while (state == StillNotDead)
    }

    suspend fun offsetsToTheBeginning(group: KConsumerGroup, topics: List<KTopic>): Either<Throwable, Unit> =
        resetOffsets(group, topics, OffsetSpec.earliest())

    suspend fun offsetsToTheEnd(group: KConsumerGroup, topics: List<KTopic>): Either<Throwable, Unit> =
        resetOffsets(group, topics, OffsetSpec.latest())

    /**
     * Resets every partition of the given topics; any failure in the three steps yields Left.
     */
    private suspend fun resetOffsets(group: KConsumerGroup, topics: List<KTopic>, spec: OffsetSpec): Either<Throwable, Unit> = Either.catch {
        // allTopicNames fails as a whole if any topic cannot be described, so one missing topic
        // stops the reset before any offset changes.
        val partitions = admin.describeTopics(topics.map { it.name }).allTopicNames().await().values
            .flatMap { topic -> topic.partitions().map { TopicPartition(topic.name(), it.partition()) } }
        // Asks each partition for the offset matching spec; for a partition holding records 0 to
        // 41, earliest gives 0 and latest gives 42, the next offset to be written.
        val offsets = admin.listOffsets(partitions.associateWith { spec }).all().await()
        // Only the offset is kept from each listing; the commit carries no metadata.
        admin.alterConsumerGroupOffsets(group.name, offsets.mapValues { OffsetAndMetadata(it.value.offset()) }).all().await()
    }

    suspend fun removeTopics(topics: List<KTopic>): Either<Throwable, Unit> = Either.catch {
        // all() fails if any one deletion fails, even though other topics may already be gone.
        admin.deleteTopics(topics.map { it.name }).all().await()
    }

    /**
     * A consumer on the same cluster that uses no group: its caller assigns partitions itself.
     */
    fun makeBytesConsumer(config: KafkaConsumerConfig): PluginsAwareKafkaConsumer<ByteArray, ByteArray> {
        // Starts from a copy of the admin properties, so the consumer reaches the same cluster
        // with the same security settings; only the isolation level is added.
        val consumerProperties = Properties().apply {
            putAll(properties)
            put(ConsumerConfig.ISOLATION_LEVEL_CONFIG, config.isolationLevel)
        }
        return PluginsAwareKafkaConsumer(consumerProperties, ByteArrayDeserializer(), ByteArrayDeserializer())
    }

    /**
     * Bridges KafkaFuture to coroutines: toCompletionStage lets kotlinx await suspend instead of
     * blocking in get().
     */
    private suspend fun <T> KafkaFuture<T>.await(): T = toCompletionStage().await()

    companion object {
        // The pause between describe rounds, about two checks a second.
        private val delayBetweenGroupChecks = 500.milliseconds
    }
}
