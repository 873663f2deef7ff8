/*
 * Holds one outcome per Avro compatibility mode, each Right(Unit) on success or Left carrying the
 * failure.
 */
package io.alrelin.avro

import arrow.core.Either

data class AvroCompatibilityResult(
    val isBackwardCompatible: Either<Throwable, Unit>,
    val isBackwardTransitiveCompatible: Either<Throwable, Unit>,
    val isForwardCompatible: Either<Throwable, Unit>,
    val isForwardTransitiveCompatible: Either<Throwable, Unit>,
    val isFullCompatible: Either<Throwable, Unit>,
    val isFullTransitiveCompatible: Either<Throwable, Unit>,
)
