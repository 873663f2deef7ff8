/*
 * Four reassignment states, where only FAILED carries data, an optional message, and the other
 * three are singletons.
 */
package io.alrelin.kafka.models

/**
 * The status of a reassignment.
 */
sealed interface ReassignmentStatus {
    object NOT_STARTED : ReassignmentStatus
    class FAILED(val message: String?) : ReassignmentStatus
    object COMPLETED : ReassignmentStatus
    object IN_PROGRESS : ReassignmentStatus
}
