/*
 * Runs the Kafka Streams reset service against the shared test broker. It checks the stages the
 * service reports through a channel, the offsets left for the group and the topics deleted. It
 * then checks which topic names count as internal to an application. A failing reset must end its
 * stage list at the first error.
 */
package io.alrelin.kstreams

import io.alrelin.TestBroker
import io.alrelin.kafka.models.KTopic
import io.alrelin.kstreams.KafkaStreamsResetRequest.InputTopicStrategy.ToTheBeginning
import io.alrelin.kstreams.KafkaStreamsResetRequest.IntermediateTopicStrategy.ToTheEnd
import io.alrelin.kstreams.KafkaStreamsResetRequest.InternalTopicStrategy.DeleteTopic
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.common.TopicPartition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KafkaStreamsResetServiceTest {

    /**
     * Builds a request whose topic names derive from the application id. Inputs rewind to the
     * beginning, intermediates skip to the end, and internal topics are deleted.
     */
    private fun request(app: String, input: String) = KafkaStreamsResetRequest(
        ApplicationId(app), listOf(KTopic(input)), listOf(KTopic("$app-mid")), emptyList(),
        listOf(KTopic("$app-store-changelog")), ToTheBeginning, ToTheEnd, DeleteTopic,
    )

    private fun reset(request: KafkaStreamsResetRequest) = runBlocking {
        // Unlimited capacity lets reset send every stage with no concurrent reader; toList then
        // returns only once reset has closed the channel.
        val channel = Channel<KafkaStreamsResetStage>(Channel.UNLIMITED)
        KafkaStreamsResetService(TestBroker.adminSafe).reset(request, channel)
        channel.toList()
    }

    @Test
    fun `a reset rewinds the input, skips the intermediate topic and deletes the internal one`() {
        val now = System.currentTimeMillis()
        listOf("app-in", "app-mid", "app-store-changelog").forEach {
            TestBroker.createTopic(it)
            TestBroker.produce(it, 0, now to "a", now to "b", now to "c")
        }
        val input = TopicPartition("app-in", 0)
        val mid = TopicPartition("app-mid", 0)
        // Commits offset 2 on the input topic and 1 on the intermediate topic for group app, so
        // both resets must move them.
        TestBroker.admin.alterConsumerGroupOffsets("app", mapOf(input to OffsetAndMetadata(2), mid to OffsetAndMetadata(1))).all().get()

        assertEquals(listOf(
            StartConsumerGroupDownCheck, EndConsumerGroupDownCheck,
            StartInputTopicsReset, EndInputTopicsReset,
            StartIntermediateTopicsReset, EndIntermediateTopicsReset,
            StartInternalTopicsReset, EndInternalTopicsReset,
        ), reset(request("app", "app-in")))

        val offsets = TestBroker.admin.listConsumerGroupOffsets("app").partitionsToOffsetAndMetadata().get()
        // Each topic holds three records, so the beginning is offset 0 and the end is offset 3.
        assertEquals(mapOf(input to 0L, mid to 3L), offsets.mapValues { it.value.offset() })
        assertFalse(TestBroker.admin.listTopics().names().get().contains("app-store-changelog"))
    }

    @Test
    fun `a reset whose input topics fail ends right after the error`() {
        val stages = reset(request("broken", "does-not-exist"))

        assertEquals(listOf(StartConsumerGroupDownCheck, EndConsumerGroupDownCheck, StartInputTopicsReset), stages.take(3))
        assertInstanceOf(ErrorInputTopicsReset::class.java, stages.last())
        // There are four stages in all, so nothing follows the input-topic error.
        assertEquals(4, stages.size)
    }

    @Test
    fun `internal topics are the application's topics with a Streams suffix`() {
        // A name counts as internal when it starts with the application id and a dash and ends
        // with a Streams suffix. "app2-" fails the prefix, and "app-orders" fails the suffix.
        assertTrue(KStreamsHelper.isInternal("app", "app-store-changelog"))
        assertTrue(KStreamsHelper.isInternal("app", "app-KSTREAM-AGGREGATE-repartition"))
        assertFalse(KStreamsHelper.isInternal("app", "app2-store-changelog"))
        assertFalse(KStreamsHelper.isInternal("app", "app-orders"))
        // With no application id, only the suffix is checked.
        assertTrue(KStreamsHelper.unsafeIsInternal("other-subscription-response-topic"))
    }
}
