/*
 * Immutable Kafka producer settings with defaults from the companion object; asScala copies five
 * of them into the io.alrelin.producer.kafka config, and uiMaxSize is not passed on.
 */
package io.alrelin.kafka.config

data class KafkaProducerConfig(
  val clientDnsLookup: String = CLIENT_DNS_LOOKUP_DEFAULT,
  val requestTimeoutMs: Int = REQUEST_TIMEOUT_MS_DEFAULT,
  val maxRequestSize: Int = MAX_REQUEST_SIZE_DEFAULT,
  val maxBlockMs: Int = MAX_BLOCK_MS_DEFAULT,
  val retries: Int = RETRIES_DEFAULT,
  val uiMaxSize: Int = UI_MAX_SIZE
) {

  /**
   * Passes the fields by position, so their order must match that constructor.
   */
  fun asScala() =
    io.alrelin.producer.kafka.KafkaProducerConfig(
      clientDnsLookup,
      requestTimeoutMs,
      maxRequestSize,
      maxBlockMs,
      retries,
    )

  companion object {
    const val CLIENT_DNS_LOOKUP_DEFAULT: String = "use_all_dns_ips"
    const val REQUEST_TIMEOUT_MS_DEFAULT: Int = 5_000
    // 10 * 1024 * 1024 = 10,485,760, or 10 MiB.
    const val MAX_REQUEST_SIZE_DEFAULT: Int = 10 * 1024 * 1024
    const val MAX_BLOCK_MS_DEFAULT: Int = 5_000
    const val RETRIES_DEFAULT: Int = 3

    const val UI_MAX_SIZE: Int = 100
  }
}
