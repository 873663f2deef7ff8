/*
 * Maps one consumer-group describe result to a state: a dead group gives Dead, a live group gives
 * StillNotDead, and a failure gives ErrorWhileWaiting holding the throwable.
 */
package io.alrelin.kafka.admin

import arrow.core.Either
import io.alrelin.kafka.models.KConsumerGroupDescription

sealed interface ConsumerGroupDyingState {
    companion object {
        fun fromDescription(either: Either<Throwable, KConsumerGroupDescription>): ConsumerGroupDyingState {
            return when(either) {
                is Either.Right -> if (either.value.isDead) Dead else StillNotDead
                is Either.Left -> ErrorWhileWaiting(either.value)
            }
        }
    }
}
