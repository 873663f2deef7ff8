/*
 * Consumer settings; read_committed hides records of open or aborted transactions.
 */
package io.alrelin.kafka.config

data class KafkaConsumerConfig(
  val isolationLevel: String = ISOLATION_LEVEL_DEFAULT
) {
  companion object {
    const val ISOLATION_LEVEL_DEFAULT: String = "read_committed"
  }
}
