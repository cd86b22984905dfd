/*
 * Holds trusted certificates grouped by subject name and finds which of them signed a given
 * certificate. Lookup goes by the certificate's issuer name, then by signature check, so roots
 * that share a subject are told apart by key.
 */
package net.ralmero.cert;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class BasicTrustRootIndex implements TrustRootIndex {
    /**
     * Maps each subject X500Principal to an insertion-ordered set of certificates; duplicate
     * certificates collapse into one entry.
     */
    private final Map certificatesBySubject = new LinkedHashMap();

    public BasicTrustRootIndex(X509Certificate... certificates) {
        for (X509Certificate x509Certificate : certificates) {
            X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            Set set = (Set) this.certificatesBySubject.get(subjectX500Principal);
            if (set == null) {
                set = new LinkedHashSet(1);
                this.certificatesBySubject.put(subjectX500Principal, set);
            }
            set.add(x509Certificate);
        }
    }

    @Override
    public X509Certificate findIssuer(X509Certificate x509Certificate) {
        Set<X509Certificate> set = (Set) this.certificatesBySubject.get(x509Certificate.getIssuerX500Principal());
        if (set == null) {
            return null;
        }
        // Candidates are tried in insertion order; the first whose public key verifies the
        // signature is returned, and any exception moves on to the next.
        for (X509Certificate candidate : set) {
            PublicKey publicKey = candidate.getPublicKey();
            try {
                x509Certificate.verify(publicKey);
                return candidate;
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Two indexes are equal when they hold the same subject-to-certificates mapping.
        return (obj instanceof BasicTrustRootIndex) && ((BasicTrustRootIndex) obj).certificatesBySubject.equals(this.certificatesBySubject);
    }

    @Override
    public int hashCode() {
        return this.certificatesBySubject.hashCode();
    }
}
