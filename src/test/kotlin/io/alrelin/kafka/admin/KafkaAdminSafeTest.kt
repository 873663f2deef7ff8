/*
 * Tests waitForConsumerGroupToDie on the shared test broker with one real group member.
 */
package io.alrelin.kafka.admin

import io.alrelin.TestBroker
import io.alrelin.kafka.models.KConsumerGroup
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Duration

class KafkaAdminSafeTest {

    @Test
    fun `waiting for a group sends StillNotDead while a member lives, then Dead, and closes`() = runBlocking {
        TestBroker.createTopic("waited-on")
        val consumerProperties = TestBroker.properties.apply { put(ConsumerConfig.GROUP_ID_CONFIG, "waiting-group") }
        val consumer = KafkaConsumer(consumerProperties, StringDeserializer(), StringDeserializer())
        consumer.subscribe(listOf("waited-on"))
        // Polls until the group has assigned the partition, so the group has a live member when
        // the wait starts.
        while (consumer.assignment().isEmpty()) consumer.poll(Duration.ofMillis(100))

        val states = TestBroker.adminSafe.waitForConsumerGroupToDie(KConsumerGroup("waiting-group"))
        // The first state is taken while the member is still in the group.
        assertEquals(StillNotDead, states.receive())
        // Closing the consumer makes it leave the group.
        consumer.close()
        // toList reads until the channel closes, which happens after the final state.
        val rest = states.toList()

        assertEquals(Dead, rest.last())
        // Any number of StillNotDead states may come between, depending on how fast the broker
        // drops the member.
        assertTrue(rest.dropLast(1).all { it == StillNotDead })
    }
}
