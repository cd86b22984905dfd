/*
 * Finds a trusted certificate that signed the given one; BasicTrustRootIndex returns null when
 * none does.
 */
package net.ralmero.cert;

import java.security.cert.X509Certificate;

public interface TrustRootIndex {
    X509Certificate findIssuer(X509Certificate x509Certificate);
}
