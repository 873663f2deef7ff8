/*
 * Supplies a realtime metrics provider whose update flow completes at once, emitting nothing.
 */
package io.alrelin.repository.impl

import io.alrelin.repository.TopicRealtimeMetricsProvider
import io.alrelin.repository.models.KUpdate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

object NoopRealtimeMetricsProvider : TopicRealtimeMetricsProvider {
    override fun updates(): Flow<KUpdate> = emptyFlow()
}
