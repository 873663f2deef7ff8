/*
 * Sealed marker type implemented by the topic and topic-partition update records.
 */
package io.alrelin.repository.models

sealed interface KUpdate
