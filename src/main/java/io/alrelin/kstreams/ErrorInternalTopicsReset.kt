/*
 * Stage value that carries a Throwable for the internal topics reset.
 */
package io.alrelin.kstreams

class ErrorInternalTopicsReset(val ex: Throwable) : KafkaStreamsResetStage
