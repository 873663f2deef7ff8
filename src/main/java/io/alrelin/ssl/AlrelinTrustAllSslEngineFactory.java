package io.alrelin.ssl;

import javax.net.ssl.SSLContext;

import nl.altindag.ssl.SSLFactory;

import org.apache.kafka.common.KafkaException;

/**
 * A trust all SslEngine implementation
 */
public class AlrelinTrustAllSslEngineFactory extends AbstractAlrelinSslEngineFactory {

    /**
     * This method creates the actual SSLContext.
     *
     * @param keystore the keystore to create the SSLContext with
     * @param truststore the truststore to create the SSLContext with
     * @return a newly created SSLContext
     */
    @Override
    protected SSLContext createSSLContext(final SecurityStore keystore, final SecurityStore truststore) {
        try {
            final SSLFactory.Builder builder = SSLFactory.builder();

            builder.withTrustingAllCertificatesWithoutValidation();
            // Identity is optional. With no keystore, no client certificate is offered.
            if (keystore != null) {
                builder.withIdentityMaterial(keystore.get(), keystore.keyPassword());
            }

            return builder.build().getSslContext();
        } catch (final Exception e) {
            // Failures in loading the store or building the context are rethrown as an unchecked
            // KafkaException.
            throw new KafkaException(e);
        }
    }
}
