/*
 * Wraps a describe failure; toString shows only the exception's message.
 */
package io.alrelin.kafka.admin

class ErrorWhileWaiting(val ex: Throwable): ConsumerGroupDyingState {
    override fun toString(): String {
        return "ErrorWhileWaiting(${ex.message})"
    }
}
