/*
 * Chains two hostname verifiers, and the host passes if either of them accepts it.
 */
package ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that asks the wrapped verifier first and, when it rejects the host, the
 * optional fallback verifier (null means no fallback).
 */
public class HostnameVerifierWrapper implements HostnameVerifier {
    private final HostnameVerifier verifier;
    private final HostnameVerifier fallback;

    public HostnameVerifierWrapper(HostnameVerifier verifier, HostnameVerifier fallback) {
        this.verifier = verifier;
        this.fallback = fallback;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The fallback is asked only after a rejection or when there is no primary verifier; with
        // both null, every host is refused.
        if (verifier != null && verifier.verify(hostname, session)) {
            return true;
        }
        return fallback != null && fallback.verify(hostname, session);
    }
}
