/*
 * Starts one broker with an SSL listener using a freshly generated self-signed certificate, then
 * connects an admin client through each SSL engine factory. The trust-all factory must connect
 * with no truststore, while the default factory must connect only when given a truststore holding
 * the broker's certificate. keytool creates the stores in a temporary directory, which is removed
 * along with the cluster after all tests.
 */
package io.alrelin.ssl

import io.alrelin.TestBroker
import kafka.testkit.KafkaClusterTestKit
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.common.errors.SslAuthenticationException
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.ExecutionException

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SslEngineFactoryTest {

    private val dir = Files.createTempDirectory("ssl-test")
    private val keystore = dir.resolve("broker.p12").toString()
    private val truststore = dir.resolve("trust.p12").toString()
    private lateinit var cluster: KafkaClusterTestKit

    /**
     * Runs the JDK's own keytool and adds the store password to every command. A nonzero exit
     * fails setup, naming the command.
     */
    private fun keytool(vararg args: String) {
        val process = ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", *args, "-storepass", "changeit")
            .inheritIO().start()
        check(process.waitFor() == 0) { "keytool ${args.first()} failed" }
    }

    @BeforeAll
    fun `start a broker with an SSL listener whose certificate is self-signed for localhost`() {
        // The certificate names localhost both as CN and as a DNS subject alternative name, so
        // hostname checks against localhost pass. It is valid for two days.
        keytool("-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore)
        keytool("-exportcert", "-alias", "broker", "-keystore", keystore, "-file", dir.resolve("broker.crt").toString())
        // The exported certificate goes into a separate truststore, which clients may or may not
        // be given.
        keytool("-importcert", "-noprompt", "-alias", "broker", "-file", dir.resolve("broker.crt").toString(),
            "-storetype", "PKCS12", "-keystore", truststore)
        // Only the EXTERNAL listener uses SSL; the controller stays plaintext.
        cluster = TestBroker.start(mapOf(
            "listener.security.protocol.map" to "EXTERNAL:SSL,CONTROLLER:PLAINTEXT",
            "ssl.keystore.location" to keystore,
            "ssl.keystore.type" to "PKCS12",
            "ssl.keystore.password" to "changeit",
            // the broker checks that its own certificate is trusted on its listener
            "ssl.truststore.location" to truststore,
            "ssl.truststore.type" to "PKCS12",
            "ssl.truststore.password" to "changeit",
        ))
    }

    @AfterAll
    fun stop() {
        cluster.close()
        dir.toFile().deleteRecursively()
    }

    private fun listTopics(factory: Class<*>, withTruststore: Boolean): Set<String> {
        val properties = Properties().apply {
            put("bootstrap.servers", cluster.clientProperties().getProperty("bootstrap.servers"))
            put("security.protocol", "SSL")
            put("ssl.engine.factory.class", factory.name)
            if (withTruststore) {
                put("ssl.truststore.location", truststore)
                put("ssl.truststore.type", "PKCS12")
                put("ssl.truststore.password", "changeit")
            }
        }
        // use closes the client, and a connection failure surfaces from get() as an
        // ExecutionException.
        return Admin.create(properties).use { it.listTopics().names().get() }
    }

    @Test
    fun `trusting all certificates connects without a truststore`() {
        // A new cluster has no topics, so an empty set shows the call succeeded.
        assertTrue(listTopics(AlrelinTrustAllSslEngineFactory::class.java, withTruststore = false).isEmpty())
    }

    @Test
    fun `the default factory connects with a truststore that holds the broker's certificate`() {
        assertTrue(listTopics(AlrelinDefaultSslEngineFactory::class.java, withTruststore = true).isEmpty())
    }

    @Test
    fun `the default factory refuses the untrusted certificate`() {
        val error = assertThrows<ExecutionException> { listTopics(AlrelinDefaultSslEngineFactory::class.java, withTruststore = false) }
        // The handshake failure is the cause inside the ExecutionException.
        assertInstanceOf(SslAuthenticationException::class.java, error.cause)
    }
}
