package io.alrelin

import io.alrelin.kafka.admin.KafkaAdminSafe
import kafka.testkit.BrokerNode
import kafka.testkit.KafkaClusterTestKit
import kafka.testkit.TestKitNodes
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.serialization.StringSerializer
import java.util.Properties

/**
 * One-node KRaft Kafka 3.5.2 clusters (combined broker and controller) in this JVM, on loopback.
 */
object TestBroker {
    /** The plaintext cluster that the broker tests share. */
    val cluster: KafkaClusterTestKit by lazy {
        // Started on first use and closed by a JVM shutdown hook, so all test classes share one
        // broker.
        start(emptyMap()).also { Runtime.getRuntime().addShutdownHook(Thread { it.close() }) }
    }

    val properties: Properties get() = cluster.clientProperties()

    val adminSafe: KafkaAdminSafe by lazy { KafkaAdminSafe(properties) }

    val admin: Admin by lazy { Admin.create(properties) }

    /**
     * Starts a cluster whose broker takes the given settings last, over the test kit's own (its
     * listener protocols among them).
     */
    fun start(brokerOverrides: Map<String, String>): KafkaClusterTestKit {
        val nodes = TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build()
        if (brokerOverrides.isNotEmpty()) {
            // The node is rebuilt with the same id, incarnation and directories plus the
            // overrides. Its constructor is reached by reflection and must match exactly this
            // parameter list.
            val broker = nodes.brokerNodes().firstEntry().value
            val constructor = BrokerNode::class.java.getDeclaredConstructor(
                Int::class.java, Uuid::class.java, String::class.java, List::class.java, Map::class.java
            ).apply { isAccessible = true }
            // Replaces the node under its id before the cluster is built from nodes.
            nodes.brokerNodes()[broker.id()] = constructor.newInstance(
                broker.id(), broker.incarnationId(), broker.metadataDirectory(), broker.logDataDirectories(), brokerOverrides
            )
        }
        // the broker advertises only the API versions of its release, as a default broker does
        val cluster = KafkaClusterTestKit.Builder(nodes)
            .setConfigProp("unstable.api.versions.enable", "false")
            .setConfigProp("unstable.metadata.versions.enable", "false")
            .setConfigProp("offsets.topic.replication.factor", "1")
            .setConfigProp("group.initial.rebalance.delay.ms", "0")
            .build()
        // A replication factor of 1 lets one broker hold the offsets topic. A zero rebalance delay
        // lets group tests start at once. Storage must be formatted before startup.
        cluster.format()
        cluster.startup()
        // Blocks until the broker is ready, so callers can use it right away.
        cluster.waitForReadyBrokers()
        return cluster
    }

    fun createTopic(name: String, partitions: Int = 1) {
        // One replica, the most one broker can hold. get() blocks, and throws if the topic already
        // exists.
        admin.createTopics(listOf(NewTopic(name, partitions, 1))).all().get()
    }

    /** Writes each value with its timestamp to the partition. */
    fun produce(topic: String, partition: Int, vararg timestampedValues: Pair<Long, String>) {
        // A new producer per call, closed afterwards. Each send is awaited, so records land in the
        // given order, with no key.
        KafkaProducer(properties, StringSerializer(), StringSerializer()).use { producer ->
            timestampedValues.forEach { (timestamp, value) ->
                producer.send(ProducerRecord(topic, partition, timestamp, null, value)).get()
            }
        }
    }
}
