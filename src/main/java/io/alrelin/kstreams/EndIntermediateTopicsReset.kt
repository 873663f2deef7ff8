/*
 * Stateless singleton stage value for the end of the intermediate topics reset.
 */
package io.alrelin.kstreams

object EndIntermediateTopicsReset : KafkaStreamsResetStage
