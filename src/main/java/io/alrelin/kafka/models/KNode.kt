/*
 * Models a broker as Healthy, holding its id, port and rack, or as InError when the Kafka Node is
 * null or empty.
 */
package io.alrelin.kafka.models

import org.apache.kafka.common.Node

sealed interface KNode {
    object InError : KNode
    class Healthy(val id: String, val port: Int, val rack: String?) : KNode

    companion object {
        fun fromKafka(node: Node?): KNode {
            return if (node != null && !node.isEmpty) Healthy(node.idString(), node.port(), node.rack()) else InError
        }
    }
}
