/*
 * Checks that a TLS server's first certificate names the requested host. IP literals, as detected
 * by okhttp3's Util, are compared case-insensitively with subject-alternative-name IP entries.
 * Other hosts are matched against DNS-name entries through matchHostname, which accepts exact
 * names or a single leading wildcard label. Only subject alternative names are consulted.
 */
package net.ralmero.cert;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class OkHostnameVerifier implements HostnameVerifier {
    public static final OkHostnameVerifier INSTANCE = new OkHostnameVerifier();

    private OkHostnameVerifier() {
    }

    private boolean verifyIpAddress(String str, X509Certificate x509Certificate) {
        List ipAddresses = getSubjectAltNamesOfType(x509Certificate, 7);
        int size = ipAddresses.size();
        for (int i = 0; i < size; i++) {
            if (str.equalsIgnoreCase((String) ipAddresses.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean verifyHostname(String str, X509Certificate x509Certificate) {
        return okhttp3.internal.Util.verifyAsIpAddress(str) ? verifyIpAddress(str, x509Certificate) : verifyDnsName(str, x509Certificate);
    }

    public static List getSubjectAltNames(X509Certificate x509Certificate) {
        List ipAddresses = getSubjectAltNamesOfType(x509Certificate, 7);
        List dnsNames = getSubjectAltNamesOfType(x509Certificate, 2);
        // IP entries come before DNS entries in the returned list.
        ArrayList arrayList = new ArrayList(ipAddresses.size() + dnsNames.size());
        arrayList.addAll(ipAddresses);
        arrayList.addAll(dnsNames);
        return arrayList;
    }

    // type 7 is an IP address entry, type 2 a DNS name entry
    private static List getSubjectAltNamesOfType(X509Certificate x509Certificate, int type) {
        ArrayList arrayList = new ArrayList();
        try {
            Collection<List<?>> subjectAlternativeNames = x509Certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames == null) {
                return Collections.emptyList();
            }
            // Each entry is a list of an Integer type followed by a value; null or shorter entries
            // and null values are skipped.
            for (List list : subjectAlternativeNames) {
                if (list != null && list.size() >= 2) {
                    Integer num = (Integer) list.get(0);
                    if (num != null && num.intValue() == type) {
                        String str = (String) list.get(1);
                        if (str != null) {
                            arrayList.add(str);
                        }
                    }
                }
            }
            return arrayList;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    private boolean verifyDnsName(String str, X509Certificate x509Certificate) {
        // The hostname is lowered here with Locale.US and the pattern inside matchHostname, which
        // makes the comparison case-insensitive.
        String lowerCase = str.toLowerCase(Locale.US);
        Iterator it = getSubjectAltNamesOfType(x509Certificate, 2).iterator();
        while (it.hasNext()) {
            if (matchHostname(lowerCase, (String) it.next())) {
                return true;
            }
        }
        return false;
    }

    public boolean matchHostname(String hostname, String pattern) {
        // Rejects empty names, names that start with a dot and names that end in two dots.
        if (hostname == null || hostname.length() == 0 || hostname.startsWith(".") || hostname.endsWith("..") ||
            pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern.endsWith("..")) {
            return false;
        }

        // compare both names in absolute form
        if (!hostname.endsWith(".")) {
            hostname = hostname + ".";
        }
        if (!pattern.endsWith(".")) {
            pattern = pattern + ".";
        }

        String canonicalPattern = pattern.toLowerCase(Locale.US);

        if (!canonicalPattern.contains("*")) {
            return hostname.equals(canonicalPattern);
        }

        // A wildcard is accepted only as the whole first label with no other asterisk; forms like
        // a*.test or *.*.test fall through to false.
        if (canonicalPattern.startsWith("*.") && canonicalPattern.indexOf('*', 1) == -1) {
            if (hostname.length() < canonicalPattern.length()) {
                return false;
            }
            // A bare "*" becomes "*." here and would match any single-label name, so it is
            // refused.
            if ("*.".equals(canonicalPattern)) {
                return false;
            }

            String suffix = canonicalPattern.substring(1);
            if (!hostname.endsWith(suffix)) {
                return false;
            }

            int suffixStartIndexInHostname = hostname.length() - suffix.length();
            return suffixStartIndexInHostname <= 0 || hostname.lastIndexOf('.', suffixStartIndexInHostname - 1) == -1;
        }

        return false;
    }

    @Override
    public boolean verify(String str, SSLSession session) {
        try {
            // Only the first peer certificate is checked; an SSLException while reading the
            // certificates, such as an unverified peer, gives false.
            return verifyHostname(str, (X509Certificate) session.getPeerCertificates()[0]);
        } catch (SSLException e) {
            return false;
        }
    }
}
