/*
 * Stage value that carries a Throwable for the intermediate topics reset.
 */
package io.alrelin.kstreams

class ErrorIntermediateTopicsReset(val ex: Throwable) : KafkaStreamsResetStage
