/*
 * Tests small shared extensions: loading indented text as properties, turning Optional into a
 * nullable value, and telling authorization errors apart.
 */
package io.alrelin.common

import org.apache.kafka.common.errors.ClusterAuthorizationException
import org.apache.kafka.common.errors.TimeoutException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Optional

class ExtensionsTest {

    @Test
    fun `indented text loads as properties`() {
        // Leading spaces and spaces around = are dropped from both keys and values.
        val properties = """
            bootstrap.servers=localhost:9092
              security.protocol = SSL
        """.toProperties()
        assertEquals("localhost:9092", properties["bootstrap.servers"])
        assertEquals("SSL", properties["security.protocol"])
    }

    @Test
    fun `Optional becomes nullable and authorization errors are told apart`() {
        assertEquals(1, Optional.of(1).asNullable())
        assertNull(Optional.empty<Int>().asNullable())

        assertTrue(ClusterAuthorizationException("no").notAuthorized())
        // The check also looks at the cause, so a wrapped authorization error still counts.
        assertTrue(RuntimeException(ClusterAuthorizationException("no")).notAuthorized())
        // A timeout is not an authorization error.
        assertFalse(TimeoutException("slow").notAuthorized())
    }
}
