package io.alrelin.producer.kafka

/**
 * The producer settings handed on by io.alrelin.kafka.config.KafkaProducerConfig.asScala().
 */
data class KafkaProducerConfig(
  val clientDnsLookup: String,
  val requestTimeoutMs: Int,
  val maxRequestSize: Int,
  val maxBlockMs: Int,
  val retries: Int,
)
