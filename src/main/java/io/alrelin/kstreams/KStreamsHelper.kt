/*
 * Classifies topic names as internal by suffix; isInternal also requires the application id plus a
 * dash as prefix.
 */
package io.alrelin.kstreams

object KStreamsHelper {
    // unsafe because we do not check the applicationId prefix
    fun unsafeIsInternal(topicName: String): Boolean =
        topicName.endsWith("-changelog") ||
            topicName.endsWith("-repartition") ||
            topicName.endsWith("-subscription-registration-topic") ||
            topicName.endsWith("-subscription-response-topic")

    /**
     * Example: with id "orders", "orders-agg-changelog" gives true, but "other-agg-changelog"
     * gives false.
     */
    fun isInternal(applicationId: String, topicName: String): Boolean =
        topicName.startsWith("$applicationId-") &&
            unsafeIsInternal(topicName)
}
