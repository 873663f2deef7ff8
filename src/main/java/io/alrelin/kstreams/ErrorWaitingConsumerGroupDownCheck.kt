/*
 * Stage value that carries a Throwable for the waiting consumer group check.
 */
package io.alrelin.kstreams

class ErrorWaitingConsumerGroupDownCheck(val ex: Throwable) : KafkaStreamsResetStage
