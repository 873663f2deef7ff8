/*
 * Defines a source that supplies topic metric updates as a Kotlin Flow.
 */
package io.alrelin.repository

import io.alrelin.repository.models.KUpdate
import kotlinx.coroutines.flow.Flow

interface TopicRealtimeMetricsProvider {
    fun updates() : Flow<KUpdate>
}
