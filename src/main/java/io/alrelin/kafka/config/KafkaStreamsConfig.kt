/*
 * Holds the topology viewer URL template and the topology refresh interval in milliseconds, each
 * defaulting from the companion object.
 */
package io.alrelin.kafka.config

data class KafkaStreamsConfig(
  val topologyViewerUrl: String = TOPOLOGY_VIEWER_URL_DEFAULT,
  val refreshTopologyIntervalMs: Int = REFRESH_TOPOLOGY_INTERVAL_MS_DEFAULT
) {
  companion object {
    const val TOPOLOGY_VIEWER_URL_DEFAULT = "https://zz85.github.io/kafka-streams-viz/#{topology}"
    const val REFRESH_TOPOLOGY_INTERVAL_MS_DEFAULT = 5_000
  }
}
