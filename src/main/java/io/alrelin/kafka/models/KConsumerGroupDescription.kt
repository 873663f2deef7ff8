/*
 * Wraps a Kafka admin consumer group description as a group id and a reduced state, and sorts
 * groups by that id. The companion fromKafka reads groupId and state from the admin result and
 * maps the state through State.fromKafka, so callers only ever see the local enum. isDead and
 * isActive are both derived from that enum.
 */
package io.alrelin.kafka.models

import org.apache.kafka.clients.admin.ConsumerGroupDescription
import org.apache.kafka.common.ConsumerGroupState

data class KConsumerGroupDescription(val name: String, val state: State) : Comparable<KConsumerGroupDescription> {
    override fun compareTo(other: KConsumerGroupDescription): Int {
        return compareValues(name, other.name)
    }

    val isActive: Boolean
        get() = !isDead

    /**
     * Empty and Unknown count as dead along with Dead, so a group that has no members is reported
     * as inactive.
     */
    val isDead: Boolean
        get() = state == State.Dead || state == State.Empty || state == State.Unknown

    /**
     * Consumer group state, mapped from Kafka's [ConsumerGroupState].
     */
    enum class State {
        Unknown,

        PreparingRebalancing,

        CompletingRebalancing,

        Stable,

        Dead,

        Empty;

        companion object {
            fun fromKafka(state: ConsumerGroupState): State {
                // Any Kafka state without a branch of its own falls through else to Unknown.
                return when (state) {
                    ConsumerGroupState.STABLE -> Stable
                    ConsumerGroupState.COMPLETING_REBALANCE -> CompletingRebalancing
                    ConsumerGroupState.PREPARING_REBALANCE -> PreparingRebalancing
                    ConsumerGroupState.EMPTY -> Empty
                    ConsumerGroupState.DEAD -> Dead
                    ConsumerGroupState.UNKNOWN -> Unknown
                    else -> Unknown
                }
            }
        }
    }

    companion object {
        fun fromKafka(group: ConsumerGroupDescription): KConsumerGroupDescription {
            return KConsumerGroupDescription(group.groupId(), State.fromKafka(group.state()))
        }
    }
}
