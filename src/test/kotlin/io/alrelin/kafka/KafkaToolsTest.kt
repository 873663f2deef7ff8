/*
 * Tests bootstrap-server parsing, combined progress over several ranges, the hand-on of producer
 * settings, and how cluster type and version follow from a node version.
 */
package io.alrelin.kafka

import io.alrelin.kafka.config.KafkaProducerConfig
import io.alrelin.kafka.models.ClusterType
import io.alrelin.kafka.models.KafkaNodeVersion
import io.alrelin.kafka.models.RedpandaNodeVersion
import io.alrelin.kafka.models.UnknownNodeVersion
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KafkaToolsTest {

    @Test
    fun `bootstrap servers give their first host and port, with or without a scheme`() {
        // Only the first entry counts; surrounding spaces and a scheme prefix are dropped.
        assertEquals(HostnamePort("broker1", 9092), BootstrapServers.firstHostnamePort(" SSL://broker1:9092, broker2:9093"))
        assertEquals(HostnamePort("broker1", 9092), BootstrapServers.firstHostnamePort("broker1:9092"))
        // A host without a port has no HostnamePort, although firstHostname still accepts it.
        assertNull(BootstrapServers.firstHostnamePort("broker1"))
        assertEquals(Hostname("broker1"), BootstrapServers.firstHostname("PLAINTEXT://broker1:9092,broker2:9093"))
        assertEquals(Hostname("broker1"), BootstrapServers.firstHostname("broker1"))

        assertTrue(BootstrapServers.isValid("SASL_SSL://broker1:9092, broker2:9093"))
        // One entry without a port makes the whole list invalid.
        assertFalse(BootstrapServers.isValid("broker1:9092,broker2"))
    }

    @Test
    fun `progress over several ranges is the share of their combined span`() {
        // The spans 10 and 30 add up to 40.
        val progress = MultipleProgress(mapOf("a" to MinMax(0, 10), "b" to MinMax(0, 30)))
        progress.progress("a", 5)
        // a at 5 and b at 15 give (5 + 15) / 40 = 0.5.
        assertEquals(0.5, progress.progress("b", 15))
        // An unknown key leaves the progress as it was.
        assertEquals(0.5, progress.progress("unknown", 100))
    }

    @Test
    fun `producer settings are handed on`() {
        // uiMaxSize is not handed on; the other five values pass through in order.
        val config = KafkaProducerConfig("default", 1, 2, 3, 4, uiMaxSize = 5).asScala()
        assertEquals(io.alrelin.producer.kafka.KafkaProducerConfig("default", 1, 2, 3, 4), config)
    }

    @Test
    fun `cluster type and version follow the node version`() {
        assertEquals(ClusterType.REDPANDA, ClusterType.from(RedpandaNodeVersion.of("23.2.9")))
        assertEquals(ClusterType.KAFKA, ClusterType.from(KafkaNodeVersion.of("3.6.1")))
        // An unknown version counts as Kafka.
        assertEquals(ClusterType.KAFKA, ClusterType.from(UnknownNodeVersion))
        // Only the major and minor parts are kept, so 3.6.1 reads as 3.6.x.
        assertEquals("3.6.x", KafkaNodeVersion.of("3.6.1").version)
    }
}
