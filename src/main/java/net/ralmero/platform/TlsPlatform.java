/*
 * One shared instance builds a fresh chain cleaner on each call, indexing the issuers the given
 * trust manager accepts at the time of that call.
 */
package net.ralmero.platform;

import javax.net.ssl.X509TrustManager;

import net.ralmero.cert.BasicChainCleaner;
import net.ralmero.cert.BasicTrustRootIndex;
import net.ralmero.cert.CertificateChainCleaner;

/**
 * The TLS platform of the device. The chain cleaner it builds checks chains against the issuers
 * that the given trust manager accepts.
 */
public class TlsPlatform {
    /**
     * Created eagerly when the class loads, and get always returns this same object.
     */
    private static final TlsPlatform PLATFORM = new TlsPlatform();

    public static TlsPlatform get() {
        return PLATFORM;
    }

    public CertificateChainCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
        return new BasicChainCleaner(new BasicTrustRootIndex(trustManager.getAcceptedIssuers()));
    }
}
