/*
 * Base type for chain cleaners: create asks the current TlsPlatform to build one for the given
 * trust manager, and subclasses implement clean to return a chain or throw
 * SSLPeerUnverifiedException.
 */
package net.ralmero.cert;

import net.ralmero.platform.TlsPlatform;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public abstract class CertificateChainCleaner {
    public static CertificateChainCleaner create(X509TrustManager x509TrustManager) {
        return TlsPlatform.get().buildCertificateChainCleaner(x509TrustManager);
    }

    public abstract List clean(List list, String str) throws SSLPeerUnverifiedException;
}
