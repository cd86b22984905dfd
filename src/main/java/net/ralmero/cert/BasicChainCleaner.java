/*
 * Rebuilds a certificate chain upward from its first certificate. At each step the TrustRootIndex
 * is asked for a trusted issuer of the last certificate; failing that, the remaining presented
 * certificates are searched for its signer. The chain ends at a self-signed trusted certificate,
 * or when no signer remains after a trusted certificate was reached. Otherwise
 * SSLPeerUnverifiedException is thrown.
 */
package net.ralmero.cert;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class BasicChainCleaner extends CertificateChainCleaner {
    private final TrustRootIndex trustRootIndex;

    public BasicChainCleaner(TrustRootIndex trustRootIndex) {
        this.trustRootIndex = trustRootIndex;
    }

    @Override
    public List clean(List list, String str) throws SSLPeerUnverifiedException {
        ArrayDeque arrayDeque = new ArrayDeque(list);
        ArrayList arrayList = new ArrayList();
        // The first element is taken as the leaf; an empty list makes removeFirst throw
        // NoSuchElementException.
        arrayList.add(arrayDeque.removeFirst());
        boolean foundTrustedCertificate = false;
        outer:
        for (int i = 0; i < 9; i++) {
            X509Certificate x509Certificate = (X509Certificate) arrayList.get(arrayList.size() - 1);
            X509Certificate issuer = this.trustRootIndex.findIssuer(x509Certificate);
            if (issuer != null) {
                // Keeps a trusted leaf from being added twice when it is its own issuer.
                if (arrayList.size() > 1 || !x509Certificate.equals(issuer)) {
                    arrayList.add(issuer);
                }
                // a self-signed trusted certificate ends the chain
                if (isSignedBy(issuer, issuer)) {
                    return arrayList;
                }
                // The issuer is not self-signed, so the loop continues upward from this trusted
                // intermediate.
                foundTrustedCertificate = true;
            } else {
                Iterator it = arrayDeque.iterator();
                while (it.hasNext()) {
                    X509Certificate signer = (X509Certificate) it.next();
                    if (isSignedBy(x509Certificate, signer)) {
                        // Removed from the deque so it cannot be matched again.
                        it.remove();
                        arrayList.add(signer);
                        continue outer;
                    }
                }
                if (!foundTrustedCertificate) {
                    throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + x509Certificate);
                }
                return arrayList;
            }
        }
        // Nine steps passed without reaching either end condition.
        throw new SSLPeerUnverifiedException("Certificate chain too long: " + arrayList);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || ((obj instanceof BasicChainCleaner) && ((BasicChainCleaner) obj).trustRootIndex.equals(this.trustRootIndex));
    }

    @Override
    public int hashCode() {
        return this.trustRootIndex.hashCode();
    }

    /**
     * Compares names first, then checks the signature; any verification failure counts as not
     * signed.
     */
    private boolean isSignedBy(X509Certificate toVerify, X509Certificate signingCert) {
        if (!toVerify.getIssuerDN().equals(signingCert.getSubjectDN())) {
            return false;
        }
        try {
            toVerify.verify(signingCert.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
