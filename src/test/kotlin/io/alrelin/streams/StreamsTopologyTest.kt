/*
 * Checks that the text of a Kafka Streams topology description parses into sub-topologies of
 * sources, processors and sinks. It also checks that a topic becomes a Terraform resource block.
 */
package io.alrelin.streams

import io.alrelin.streams.StreamsTopology.Node
import io.alrelin.streams.StreamsTopology.Processor
import io.alrelin.streams.StreamsTopology.Sink
import io.alrelin.streams.StreamsTopology.Source
import io.alrelin.streams.StreamsTopology.Store
import io.alrelin.streams.StreamsTopology.SubTopology
import io.alrelin.streams.StreamsTopology.Topic
import io.alrelin.terraform.TerraformHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StreamsTopologyTest {

    @Test
    fun `a topology description parses into its sub-topologies`() {
        // Sub-topology 1 serves a global store and must come out with global set and no sinks. The
        // two Sub-topology headers are indented differently.
        val description = """
            Topologies:
               Sub-topology: 0
                Source: source (topics: [orders, refunds])
                  --> count
                Processor: count (stores: [counts])
                  --> to-stream
                  <-- source
                Processor: to-stream (stores: [])
                  --> sink
                  <-- count
                Sink: sink (topic: totals)
                  <-- to-stream

              Sub-topology: 1 for global store (will not generate tasks)
                Source: global-source (topics: [rates])
                  --> global-table
                Processor: global-table (stores: [rates-store])
                  --> none
                  <-- global-source
        """.trimIndent()

        // Only successor links (-->) are kept; predecessor lines (<--) add nothing to the expected
        // nodes.
        assertEquals(listOf(
            SubTopology(0,
                listOf(Source(Node("source"), listOf(Topic("orders"), Topic("refunds")), listOf(Node("count")))),
                listOf(Processor(Node("count"), listOf(Store("counts")), listOf(Node("to-stream"))),
                    Processor(Node("to-stream"), emptyList(), listOf(Node("sink")))),
                listOf(Sink(Node("sink"), Topic("totals"))), global = false),
            SubTopology(1,
                listOf(Source(Node("global-source"), listOf(Topic("rates")), listOf(Node("global-table")))),
                listOf(Processor(Node("global-table"), listOf(Store("rates-store")), listOf(Node("none")))),
                emptyList(), global = true),
        ), StreamsTopology.Topology(description).subTopologies)
    }

    @Test
    fun `a topic gives its Terraform resource`() {
        // The arguments are the topic name, replication factor 3, 6 partitions and the topic
        // configs.
        val hcl = TerraformHelper.fromTopic("orders", 3, 6, mapOf("cleanup.policy" to "compact", "retention.ms" to "1000"))

        assertTrue(hcl.startsWith("""  resource "kafka_topic" "orders" {"""))
        // Each expected line is matched anywhere in the output after trimming, so line order and
        // alignment are not checked. Config keys and values are quoted.
        listOf("""name = "orders"""", "replication_factor = 3", "partitions = 6", """"cleanup.policy" = "compact"""", """"retention.ms" = "1000"""")
            .forEach { assertTrue(hcl.lines().any { line -> line.trim() == it }, it) }
    }
}
