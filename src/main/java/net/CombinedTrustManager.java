/*
 * Checks certificate chains against two trust managers in turn. The welcome manager is tried
 * first, and on any exception the default manager decides, so a chain is accepted when either
 * manager accepts it. The accepted issuers are the two managers' lists joined together.
 */
package net;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Объединённый менеджер сертификатов - для кастомного TrustManager-а
 */
public class CombinedTrustManager implements X509TrustManager {

    private final X509TrustManager welcomeTm;
    private final X509TrustManager defaultTm;

    public CombinedTrustManager(X509TrustManager welcomeTm, X509TrustManager defaultTm) {
        this.welcomeTm = welcomeTm;
        this.defaultTm = defaultTm;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            welcomeTm.checkClientTrusted(chain, authType);
        } catch (Exception e) {
            defaultTm.checkClientTrusted(chain, authType);
        }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            welcomeTm.checkServerTrusted(chain, authType);
        } catch (Exception e) {
            defaultTm.checkServerTrusted(chain, authType);
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] wellcomeAcceptedIssuers = welcomeTm.getAcceptedIssuers();
        X509Certificate[] defaultAcceptedIssuers = defaultTm.getAcceptedIssuers();
        // Welcome issuers come first, followed by the default issuers; with 2 and 3 issuers the
        // result holds 5, and the default list starts at index 2.
        X509Certificate[] result = new X509Certificate[wellcomeAcceptedIssuers.length + defaultAcceptedIssuers.length];
        System.arraycopy(wellcomeAcceptedIssuers, 0, result, 0, wellcomeAcceptedIssuers.length);
        System.arraycopy(defaultAcceptedIssuers, 0, result, wellcomeAcceptedIssuers.length, defaultAcceptedIssuers.length);
        return result;
    }
}
