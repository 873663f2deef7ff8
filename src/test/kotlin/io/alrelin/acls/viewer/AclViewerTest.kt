/*
 * Checks how AclViewer.aclsToGraph turns ACL bindings into JSON lists of nodes and edges, read
 * back with Jackson.
 */
package io.alrelin.acls.viewer

import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.kafka.common.acl.AccessControlEntry
import org.apache.kafka.common.acl.AclBinding
import org.apache.kafka.common.acl.AclOperation
import org.apache.kafka.common.acl.AclPermissionType
import org.apache.kafka.common.resource.PatternType
import org.apache.kafka.common.resource.ResourcePattern
import org.apache.kafka.common.resource.ResourceType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AclViewerTest {

    /**
     * Each binding is a literal pattern for User:alice on any host, and is allowed unless a
     * permission is given.
     */
    private fun binding(type: ResourceType, name: String, op: AclOperation, permission: AclPermissionType = AclPermissionType.ALLOW) =
        AclBinding(ResourcePattern(type, name, PatternType.LITERAL), AccessControlEntry("User:alice", "*", op, permission))

    @Test
    fun `one user's bindings give its topic and cluster nodes and its allowed edges`() {
        // The input mixes two operations on one topic, ALL on another, a cluster ALTER, a DENY and
        // a group binding.
        val (nodes, edges) = AclViewer.aclsToGraph(listOf(
            binding(ResourceType.TOPIC, "orders", AclOperation.READ),
            binding(ResourceType.TOPIC, "orders", AclOperation.WRITE),
            binding(ResourceType.TOPIC, "payments", AclOperation.ALL),
            binding(ResourceType.CLUSTER, "kafka-cluster", AclOperation.ALTER),
            binding(ResourceType.TOPIC, "secrets", AclOperation.READ, AclPermissionType.DENY),
            binding(ResourceType.GROUP, "readers", AclOperation.READ),
        ))

        val om = ObjectMapper()
        // Each topic appears once, the user appears once after its first topic, the cluster shows
        // its plain name, the denied topic still gets a node, and the group gets none.
        assertEquals(
            listOf("TOPIC orders/topic", "User:alice/user", "TOPIC payments/topic", "kafka-cluster/cluster", "TOPIC secrets/topic"),
            om.readTree(nodes).map { "${it["label"].asText()}/${it["type"].asText()}" })
        // Index 1 is the user node.
        assertEquals("#6ef091", om.readTree(nodes)[1]["color"]["background"].asText())
        // ALL expands to READ and WRITE edges; READ and ALTER edges are dashed and WRITE edges
        // solid, and neither the DENY nor the group binding makes an edge.
        assertEquals(
            listOf("orders READ true", "orders WRITE false", "payments READ true", "payments WRITE false", "kafka-cluster ALTER true"),
            om.readTree(edges).map {
                // Every edge starts at the user.
                assertEquals("User:alice", it["from"].asText())
                "${it["to"].asText()} ${it["title"].asText()} ${it["dashes"].asBoolean()}"
            })
    }
}
