/*
 * Models two graph shapes: a generic Graph keyed by node name, where each node carries a payload
 * and a mutable edge list, and a flat VisGraph of styled nodes and edges. toVisJsonForWebView
 * serializes a VisGraph's node list and edge list as two separate JSON arrays with Jackson.
 */
package io.alrelin.graphviz

import com.fasterxml.jackson.databind.ObjectMapper

object GraphViz {
    private val om = ObjectMapper()

    fun toVisJsonForWebView(g: VisGraph): Pair<String, String> {
        val nodes = om.writeValueAsString(g.nodes)
        val edges = om.writeValueAsString(g.edges)
        // The pair is ordered as nodes first and edges second.
        return nodes to edges
    }

    data class Graph<A>(
        val nodes: Map<String, Node<A>>
    ) {
        /**
         * Returns a new Graph. A node whose name is already present replaces the earlier entry, so
         * names act as unique keys.
         */
        fun addNode(node: Node<A>): Graph<A> = copy(nodes = nodes + (node.name to node))

        companion object {
            fun <A> empty() = Graph<A>(emptyMap())
        }
    }

    data class Node<out A>(
        val name: String,
        val payload: A,
        val edges: MutableList<Edge>
    ) {
        /**
         * Mutates the list in place, and Graph copies made with copy() share this same list.
         */
        fun addEdge(to: Edge): Boolean = edges.add(to)
    }

    data class Edge(
        val target: String,
        val operation: String
    )

    data class VisGraph(
        val nodes: List<VisNode>,
        val edges: List<VisEdge>
    ) {
        /**
         * Appends without checking ids, so duplicate ids are kept.
         */
        fun addNode(node: VisNode): VisGraph = copy(nodes = nodes + node)
        fun addEdge(edge: VisEdge): VisGraph = copy(edges = edges + edge)

        companion object {
            val empty = VisGraph(nodes = listOf(), edges = listOf())
        }
    }

    data class VisNode(
        val id: String,
        val label: String,
        val shape: String,
        val color: VisColor,
        val type: String
    )

    data class VisColor(
        val background: String,
        val highlight: VisHighlight
    )

    data class VisHighlight(
        val background: String
    )

    data class VisEdge(
        val from: String,
        val to: String,
        val color: VisEdgeColor,
        val arrows: String,
        val dashes: Boolean,
        val title: String
    )

    data class VisEdgeColor(
        val color: String,
        val opacity: Double = 1.0
    )
}
