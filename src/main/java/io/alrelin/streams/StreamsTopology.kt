/*
 * Turns the text of a Kafka Streams topology description into an immutable tree of sub-topologies
 * built from Source, Processor and Sink records. Topology parses its text lazily, the first time
 * subTopologies is read, with a single fold over the trimmed lines. Each header line starts a new
 * SubTopology, and each node line is appended to the latest one. Because the models are immutable
 * data classes, every change builds a copy and puts it in place of the last list element.
 */
package io.alrelin.streams

/**
 * Parses the textual description of a Kafka Streams topology into its sub-topologies,
 * each with its sources, processors and sinks.
 */
object StreamsTopology {

    private val subTopologyRegex = """Sub-topology: (\d+)""".toRegex()
    private val sourceRegex = """^Source: (.*) \(topics: \[(.*)\]\)""".toRegex()
    private val processorRegex = """^Processor: (.*) \(stores: \[(.*)\]\)""".toRegex()
    private val sinkRegex = """^Sink: (.*) \(topic: (.*)\)""".toRegex()
    private val childRegex = """^--> (.*)""".toRegex()

    /**
     * On an empty list this just appends, but callers reach it only behind an isNotEmpty guard, so
     * it always replaces the current sub-topology.
     */
    private fun List<SubTopology>.replaceLastTopology(newTopo: SubTopology) = dropLast(1) + newTopo
    /**
     * "".split(",") yields [""], so without this an empty store list would produce one Store with
     * an empty name.
     */
    private fun String.nullIfEmpty() = if (isEmpty()) null else this

    @JvmInline
    value class Node(val name: String)

    @JvmInline
    value class Store(val name: String)

    @JvmInline
    value class Topic(val name: String)

    data class Topology (val rawTopology: String) {
        val subTopologies: List<SubTopology> by lazy {
            // Trimming strips the indentation of nested lines, so the startsWith checks below
            // match them.
            val lines: List<String> = rawTopology.split("\n").map { it.trim() }
            // The accumulator carries the parsed sub-topologies and the last node seen, so "-->" lines can attach children to it
            val (subtopologies, _) = lines.fold(emptyList<SubTopology>() to (null as Any?)) { (topologies, lastNode), line ->
                when {
                    line.startsWith("Sub-topology:") ->
                        subTopologyRegex.find(line)?.let {
                            val (num) = it.destructured
                            // The global flag is set when the header line mentions "global store".
                            val newTopo = SubTopology(num.toInt(), emptyList(), emptyList(), emptyList(), line.contains("global store"))
                            // The sub-topology itself becomes lastNode, so a "-->" line right
                            // after a header falls through both when blocks and changes nothing.
                            topologies + newTopo to newTopo
                        } ?: topologies to lastNode

                    // Node lines before any header, or lines whose regex does not match, leave the
                    // accumulator unchanged.
                    line.startsWith("Source:") && topologies.isNotEmpty() -> {
                        sourceRegex.find(line)?.let {
                            val (source, sequence) = it.destructured
                            val topics = sequence.split(",")
                            val newSource = Source(
                                Node(source),
                                from = topics.map { Topic(it.trim()) },
                                emptyList()
                            )
                            val final = topologies.last().addSource(newSource)
                            topologies.replaceLastTopology(final) to newSource
                        } ?: topologies to lastNode
                    }

                    line.startsWith("Sink:") && topologies.isNotEmpty() -> {
                        sinkRegex.find(line)?.let {
                            val (sink, topic) = it.destructured
                            val newSink = Sink(
                                Node(sink),
                                to = Topic(topic)
                            )
                            val final = topologies.last().addSink(newSink)
                            // A Sink becomes lastNode, so a following "-->" line leaves everything
                            // unchanged; sinks never get children.
                            topologies.replaceLastTopology(final) to newSink
                        } ?: topologies to lastNode
                    }

                    line.startsWith("Processor:") && topologies.isNotEmpty() -> {
                        processorRegex.find(line)?.let {
                            val (processor, sequence) = it.destructured
                            // For example, "stores: [s1, s2]" splits to ["s1", " s2"] and is
                            // trimmed to Store(s1), Store(s2), while "stores: []" gives no stores.
                            val stores = sequence.nullIfEmpty()?.split(",") ?: emptyList()
                            val newProcessor = Processor(
                                Node(processor),
                                stores.map { Store(it.trim()) },
                                emptyList()
                            )
                            val final = topologies.last().addProcessor(newProcessor)
                            topologies.replaceLastTopology(final) to newProcessor
                        } ?: topologies to lastNode
                    }

                    line.startsWith("-->") && topologies.isNotEmpty() -> {
                        childRegex.find(line)?.let {
                            val (sequence) = it.destructured
                            // "--> a, b" yields Node(a) and Node(b) after trimming, appended to
                            // any children the node already has.
                            val children = sequence.split(",")
                            val updatedNode = when (lastNode) {
                                is Source ->
                                    lastNode.addChildren(children.map { Node(it.trim()) })
                                is Processor ->
                                    lastNode.addChildren(children.map { Node(it.trim()) })
                                else -> lastNode
                            }

                            // The updated node replaces the last source or processor of the last
                            // sub-topology. This holds because lastNode was always the element
                            // most recently appended there.
                            val final = when (updatedNode) {
                                is Source -> topologies.last().changeLastSource(updatedNode)
                                is Processor -> topologies.last().changeLastProcessor(updatedNode)
                                else -> topologies.last()
                            }

                            topologies.replaceLastTopology(final) to updatedNode
                        } ?: topologies to lastNode
                    }

                    else -> topologies to lastNode
                }
            }

            subtopologies
        }
    }

    data class SubTopology(val id: Int, val sources: List<Source>, val processors: List<Processor>, val sinks: List<Sink>, val global: Boolean) {
        fun addSink(sink: Sink) =
            copy(sinks = this.sinks + sink)

        fun addSource(source: Source) =
            copy(sources = this.sources + source)

        fun addProcessor(processor: Processor) =
            copy(processors = this.processors + processor)

        /**
         * The caller must pass an updated copy of the current last source; otherwise that source
         * is lost.
         */
        fun changeLastSource(source: Source) =
            copy(sources = this.sources.dropLast(1) + source)

        fun changeLastProcessor(processor: Processor) =
            copy(processors = this.processors.dropLast(1) + processor)

        /**
         * Topics are flattened in source order, and duplicates across sources are kept.
         */
        fun sourceTopics() = sources.flatMap { it.from }
        fun sinkTopics() = sinks.map { it.to }

        /**
         * Lists print with Kotlin's "[a, b]" form, matching the bracket syntax the regexes read.
         * Empty sections leave blank lines.
         */
        override fun toString() =
            "Sub-topology: $id\n${sources.joinToString("\n")}\n${processors.joinToString("\n")}\n${sinks.joinToString("\n")}\n"
    }

    data class Source(val name: Node, val from: List<Topic>, val children: List<Node>) {
        fun addChildren(nodes: List<Node>) =
            copy(children = this.children + nodes)

        /**
         * With no children, this still emits a bare "--> " line.
         */
        override fun toString() =
            "Source: ${name.name} (topics: ${from.map { it.name }})\n--> ${children.joinToString(", ") { it.name }}"
    }

    data class Processor(val name: Node, val stores: List<Store>, val children: List<Node>) {
        fun addChildren(nodes: List<Node>) =
            copy(children = this.children + nodes)

        override fun toString() =
            "Processor: ${name.name} (stores: ${stores.map { it.name }})\n--> ${children.joinToString(", ") { it.name }}"
    }

    data class Sink(val name: Node, val to: Topic) {
        override fun toString() =
            "Sink: ${name.name} (topic: ${to.name})"
    }
}
