/*
 * Marker interface with no members, implemented by the reset stage objects and error classes.
 */
package io.alrelin.kstreams

interface KafkaStreamsResetStage
