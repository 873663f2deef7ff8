/*
 * Implements Kafka's SslEngineFactory: configure reads the ssl.* settings once, loads the key and
 * trust stores from files and asks the subclass for the SSLContext, and later calls make client or
 * server engines from that context. Cipher suites and protocols apply only when given as a
 * non-empty list; otherwise the context's defaults stand. The config map is kept so that
 * shouldBeRebuilt can compare the next one, and close drops the context, so engines can be made
 * only after configure and before close.
 */
package io.alrelin.ssl;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.security.auth.SslEngineFactory;

/**
 * Base of the SSL engine factories that a Kafka client names in its ssl.engine.factory.class
 * setting: it loads the key and trust stores from the ssl.* settings and makes the engines, and
 * the subclass makes the SSLContext.
 */
public abstract class AbstractAlrelinSslEngineFactory implements SslEngineFactory {

    /**
     * The map last passed to configure; shouldBeRebuilt compares the next map against it.
     */
    private Map<String, ?> configs;
    /**
     * Null keeps the context's default suites enabled; the same holds for enabledProtocols.
     */
    private String[] cipherSuites;
    private String[] enabledProtocols;
    /**
     * Null when no keystore location is set; the truststore follows the same rule.
     */
    private SecurityStore keystore;
    private SecurityStore truststore;
    private SSLContext sslContext;

    /**
     * This method creates the actual SSLContext.
     *
     * @param keystore the keystore to create the SSLContext with, null when none is set
     * @param truststore the truststore to create the SSLContext with, null when none is set
     * @return a newly created SSLContext
     */
    protected abstract SSLContext createSSLContext(SecurityStore keystore, SecurityStore truststore);

    @Override
    public void configure(final Map<String, ?> configs) {
        this.configs = configs;
        this.cipherSuites = asArray(configs.get(SslConfigs.SSL_CIPHER_SUITES_CONFIG));
        this.enabledProtocols = asArray(configs.get(SslConfigs.SSL_ENABLED_PROTOCOLS_CONFIG));
        final char[] keystorePassword = password(configs.get(SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG));
        final char[] keyPassword = password(configs.get(SslConfigs.SSL_KEY_PASSWORD_CONFIG));
        // The key password falls back to the keystore password, so a store with only
        // ssl.keystore.password=changeit also uses changeit for its keys.
        this.keystore = SecurityStore.load(
                (String) configs.get(SslConfigs.SSL_KEYSTORE_TYPE_CONFIG),
                (String) configs.get(SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG),
                keystorePassword,
                keyPassword != null ? keyPassword : keystorePassword);
        // No key password is kept for the trust store.
        this.truststore = SecurityStore.load(
                (String) configs.get(SslConfigs.SSL_TRUSTSTORE_TYPE_CONFIG),
                (String) configs.get(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG),
                password(configs.get(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG)),
                null);
        // Runs last, once both stores are loaded; a store that fails to load throws KafkaException
        // before the subclass is reached.
        this.sslContext = createSSLContext(keystore, truststore);
    }

    @Override
    public SSLEngine createClientSslEngine(final String peerHost, final int peerPort, final String endpointIdentification) {
        final SSLEngine engine = createSslEngine(peerHost, peerPort);
        engine.setUseClientMode(true);
        final SSLParameters parameters = engine.getSSLParameters();
        // "https" turns host name verification on; an empty algorithm leaves it off
        parameters.setEndpointIdentificationAlgorithm(endpointIdentification);
        // The endpoint setting reaches the engine only once the parameters are set back on it.
        engine.setSSLParameters(parameters);
        return engine;
    }

    @Override
    public SSLEngine createServerSslEngine(final String peerHost, final int peerPort) {
        final SSLEngine engine = createSslEngine(peerHost, peerPort);
        engine.setUseClientMode(false);
        return engine;
    }

    private SSLEngine createSslEngine(final String peerHost, final int peerPort) {
        // peerHost and peerPort serve JSSE as hints for session reuse and, in client mode, for
        // host name checks.
        final SSLEngine engine = sslContext.createSSLEngine(peerHost, peerPort);
        // Without a configured list, the engine keeps the suites the context enables by default.
        if (cipherSuites != null) {
            engine.setEnabledCipherSuites(cipherSuites);
        }
        if (enabledProtocols != null) {
            engine.setEnabledProtocols(enabledProtocols);
        }
        return engine;
    }

    @Override
    public boolean shouldBeRebuilt(final Map<String, Object> nextConfigs) {
        // Any change, even to a setting this class never reads, asks for a rebuild; only an equal
        // map keeps the current factory.
        return !nextConfigs.equals(configs);
    }

    @Override
    public Set<String> reconfigurableConfigs() {
        return SslConfigs.RECONFIGURABLE_CONFIGS;
    }

    @Override
    public KeyStore keystore() {
        // Null when configure found no keystore location.
        return keystore != null ? keystore.get() : null;
    }

    @Override
    public KeyStore truststore() {
        return truststore != null ? truststore.get() : null;
    }

    @Override
    public void close() {
        // Engines made after this fail on the null context until configure runs again.
        this.sslContext = null;
    }

    private static String[] asArray(final Object values) {
        // A missing value, a non-list or an empty list gives null, so [TLSv1.3] gives one protocol
        // but [] leaves the defaults in place.
        return values instanceof List && !((List<?>) values).isEmpty()
                ? ((List<?>) values).stream().map(String::valueOf).toArray(String[]::new)
                : null;
    }

    private static char[] password(final Object value) {
        // Kafka passes password settings as Password objects, whose toString hides the text, so
        // the real value is read through value().
        if (value instanceof Password) {
            return ((Password) value).value().toCharArray();
        }
        // Any other value, such as a plain string in a hand-built map, is taken by its text; null
        // gives null.
        return value != null ? value.toString().toCharArray() : null;
    }

    /**
     * A loaded key or trust store, with the password of its keys.
     */
    protected static final class SecurityStore {
        private final KeyStore keyStore;
        private final char[] keyPassword;

        private SecurityStore(final KeyStore keyStore, final char[] keyPassword) {
            this.keyStore = keyStore;
            this.keyPassword = keyPassword;
        }

        /**
         * Null when no location is set.
         */
        static SecurityStore load(final String type, final String location, final char[] password, final char[] keyPassword) {
            // A type or password given without a location is ignored.
            if (location == null) {
                return null;
            }
            try (InputStream in = Files.newInputStream(Paths.get(location))) {
                // A missing type falls back to the JVM's default keystore type.
                final KeyStore keyStore = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
                // Per KeyStore.load, a null password loads the store without checking its
                // integrity.
                keyStore.load(in, password);
                return new SecurityStore(keyStore, keyPassword);
            } catch (final Exception e) {
                // Any failure, from a missing file to a wrong password, becomes a KafkaException
                // that names the location and type.
                throw new KafkaException("Failed to load SSL store " + location + " of type " + type, e);
            }
        }

        public KeyStore get() {
            return keyStore;
        }

        /**
         * Null for a trust store, which is loaded without a key password.
         */
        public char[] keyPassword() {
            return keyPassword;
        }
    }
}
