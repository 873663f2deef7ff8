/*
 * Exception subclass that carries only a message, with no cause.
 */
package io.alrelin.kafka.models

class ConsumeTopicException(msg: String) : Exception(msg)
