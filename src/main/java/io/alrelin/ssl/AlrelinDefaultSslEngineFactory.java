package io.alrelin.ssl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.SSLContext;

import net.harawata.appdirs.AppDirsFactory;

import nl.altindag.ssl.SSLFactory;

import org.apache.kafka.common.KafkaException;

public class AlrelinDefaultSslEngineFactory extends AbstractAlrelinSslEngineFactory {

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

            // Trust sources add up rather than replace one another: the JDK defaults, the system
            // store, then the optional stores below.
            builder.withDefaultTrustMaterial();
            builder.withSystemTrustMaterial();

            if (truststore != null) {
                builder.withTrustMaterial(truststore.get());
            }

            if (keystore != null) {
                builder.withIdentityMaterial(keystore.get(), keystore.keyPassword());
            }

            final Path localCACert =
                    Paths.get(AppDirsFactory.getInstance().getUserConfigDir("alrelin", "cacerts", "alrelin"));
            // A missing per-user store is skipped, so trust then comes only from the sources
            // above.
            if (Files.exists(localCACert)) {
                builder.withTrustMaterial(localCACert, "changeit".toCharArray());
            }

            return builder.build().getSslContext();
        } catch (final Exception e) {
            // Any failure in loading a store or building the context is rethrown as an unchecked
            // KafkaException.
            throw new KafkaException(e);
        }
    }
}
