/*
 * Stage value that carries a Throwable for the input topics reset.
 */
package io.alrelin.kstreams

class ErrorInputTopicsReset(val ex: Throwable) : KafkaStreamsResetStage
