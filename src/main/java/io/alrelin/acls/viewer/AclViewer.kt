/*
 * Turns Kafka ACL bindings into a graph of principals and the topics or cluster they may access,
 * then into the form a web view renders. show folds the bindings into a GraphViz.Graph keyed by
 * node name, adding edges to each user node's mutable edge list as allowed operations are found.
 * toVis then maps that graph to a VisGraph with labels and colours, and aclsToGraph passes the
 * result to GraphViz.toVisJsonForWebView.
 */
package io.alrelin.acls.viewer

import io.alrelin.common.locale.Locales
import io.alrelin.graphviz.GraphViz
import io.alrelin.graphviz.GraphViz.VisColor
import io.alrelin.graphviz.GraphViz.VisEdge
import io.alrelin.graphviz.GraphViz.VisEdgeColor
import io.alrelin.graphviz.GraphViz.VisHighlight
import io.alrelin.graphviz.GraphViz.VisNode
import org.apache.kafka.common.acl.AclBinding
import org.apache.kafka.common.acl.AclOperation
import org.apache.kafka.common.acl.AclPermissionType
import org.apache.kafka.common.resource.ResourceType

object AclViewer {

    fun aclsToGraph(acls: List<AclBinding>): Pair<String, String> {
        return GraphViz.toVisJsonForWebView(show(acls).toVis())
    }

    private fun show(acls: List<AclBinding>) : GraphViz.Graph<String> {
        return acls.fold(GraphViz.Graph.empty()) { graph, acl ->
            val resType = acl.pattern().resourceType()
            // Bindings on any other resource type are skipped whole, so they add neither a
            // resource node nor their principal.
            if(resType != ResourceType.TOPIC && resType != ResourceType.CLUSTER) return@fold graph
            val resName = acl.pattern().name()
            // An existing node is looked up by name first so that repeated bindings on the same
            // resource share one node.
            val resource = graph.nodes[resName] ?: GraphViz.Node(resName, resType.name.lowercase(Locales.forDisplay), mutableListOf())
            val withResource = graph.addNode(resource)
            val principal = acl.entry().principal()
            // Reusing the user node matters because edges are added to this node object's list, so
            // they accumulate across all of a principal's bindings.
            val user = withResource.nodes[principal] ?: GraphViz.Node(principal, "user", mutableListOf())
            val withUser = withResource.addNode(user)
            // Only ALLOW entries add edges; a DENY binding still leaves its resource and user
            // nodes in the graph.
            if(acl.entry().permissionType() == AclPermissionType.ALLOW) {
                val op = acl.entry().operation()
                when(resType) {
                    ResourceType.CLUSTER -> when(op) {
                        // On the cluster only DESCRIBE, READ and ALTER become edges from user to
                        // resource, labelled with the operation name; ALL on the cluster adds no
                        // edge.
                        AclOperation.DESCRIBE, AclOperation.READ, AclOperation.ALTER -> user.addEdge(GraphViz.Edge(resName, op.name))
                        else -> {}
                    }
                    ResourceType.TOPIC -> when(op) {
                        AclOperation.DESCRIBE, AclOperation.READ, AclOperation.WRITE -> user.addEdge(GraphViz.Edge(resName, op.name))
                        // ALL is shown as both a read and a write edge
                        AclOperation.ALL -> {
                            user.addEdge(GraphViz.Edge(resName, AclOperation.READ.name))
                            user.addEdge(GraphViz.Edge(resName, AclOperation.WRITE.name))
                        }
                        else -> {}
                    }
                    else -> {}
                }

            }
            withUser
        }
    }

    private fun GraphViz.Graph<String>.toVis(): GraphViz.VisGraph {
        val neutral = VisColor("", VisHighlight(""))
        val green = VisColor("#6ef091", VisHighlight("#ccffda"))
        // The payload picks label and colour: users are green, topics get a "TOPIC " prefix, and
        // any unknown payload is used as its own prefix.
        return nodes.values.fold(GraphViz.VisGraph.empty) { vis, node ->
            val (labelPrefix, color) = when(node.payload) {
                "user" -> "" to green
                "topic" -> "TOPIC " to neutral
                "cluster" -> "" to neutral
                else -> node.payload to neutral
            }
            // Each node is added before its outgoing edges; WRITE edges are blue and all others
            // grey, and the boolean argument is false only for WRITE.
            node.edges.fold(vis.addNode(VisNode(node.name, "$labelPrefix${node.name}", "box", color, node.payload))) { acc, edge ->
                acc.addEdge(
                    VisEdge(node.name, edge.target, VisEdgeColor(if (edge.operation == "WRITE") "blue" else "#CCC"), "to", edge.operation != "WRITE", edge.operation)
                )
            }
        }
    }

}
