/*
 * Decides during TLS whether the server's leaf certificate names the host being contacted, using
 * only its subject alternative names. verify(hostname, session) takes the first peer certificate,
 * logs all its IP and DNS names, then accepts an exact case-insensitive IP-address match or,
 * failing that, a match of the lowercased host against any DNS name, where a single leading "*."
 * wildcard covers exactly one label. The subject common name is never read, so a certificate
 * lacking suitable alternative names fails. An SSLPeerUnverifiedException yields false.
 */
package no.garvavo.diabetesdiary.diani.data.deployment;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import timber.log.Timber;

public class DianiHostNameVerifier implements HostnameVerifier {
    /**
     * Type tags that X509Certificate.getSubjectAlternativeNames uses for dNSName (2) and iPAddress
     * (7) entries.
     */
    private static final int ALT_DNS_NAME = 2;
    private static final int ALT_IPA_NAME = 7;

    /**
     * IP names come first, then DNS names, each logged at debug level; verify calls this only for
     * the logging and discards the list.
     */
    public static List<String> allSubjectAltNames(X509Certificate certificate) {
        List<String> altIpaNames = getSubjectAltNames(certificate, ALT_IPA_NAME);
        List<String> altDnsNames = getSubjectAltNames(certificate, ALT_DNS_NAME);
        List<String> result = new ArrayList<>(altIpaNames.size() + altDnsNames.size());
        result.addAll(altIpaNames);
        result.addAll(altDnsNames);

        for (String str : result)
            Timber.d(str);

        return result;
    }

    /**
     * Each entry is a list of [Integer tag, value]; entries shorter than two, with a null tag or a
     * null value are skipped, and for tags 2 and 7 the value is a String, so the cast holds. A
     * null collection or a parse error gives an empty list.
     */
    private static List<String> getSubjectAltNames(X509Certificate certificate, int type) {
        List<String> result = new ArrayList<String>();
        try {
            Collection<List<?>> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            for (List<?> subjectAltName : subjectAltNames) {
                if (subjectAltName == null || subjectAltName.size() < 2) {
                    continue;
                }
                Integer altNameType = (Integer) subjectAltName.get(0);
                if (altNameType == null) {
                    // Shouldn't happen, but silently ignore if it does
                    continue;
                }
                if (altNameType == type) {
                    String altName = (String) subjectAltName.get(1);
                    if (altName != null) {
                        result.add(altName);
                    }
                }
            }
            return result;
        } catch (CertificateParsingException ignored) {
            return Collections.emptyList();
        }
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {

        try {
            // Index 0 is the peer's own certificate at the head of the chain; the cast assumes an
            // X.509 chain.
            X509Certificate x509Certificate = (X509Certificate) session.getPeerCertificates()[0];
            allSubjectAltNames(x509Certificate);
            return verify(hostname, x509Certificate);

        } catch (SSLPeerUnverifiedException e) {
            e.printStackTrace();

        }
        return false;
    }

    public boolean verify(String host, X509Certificate certificate) {
        // Accepts as soon as the host equals an IP entry; otherwise the result is the DNS-name
        // match.
        return verifyIpAddress(host, certificate) ? verifyIpAddress(host, certificate) : verifyHostname(host, certificate);
    }

    private boolean verifyIpAddress(String ipAddress, X509Certificate certificate) {
        List<String> subjectAltNames = getSubjectAltNames(certificate, ALT_IPA_NAME);
        for (int i = 0, size = subjectAltNames.size(); i < size; ++i) {
            // Plain text comparison, so the address must be written exactly as in the certificate.
            if (ipAddress.equalsIgnoreCase(subjectAltNames.get(i))) {
                return true;
            }
        }
        return false;
    }

    private boolean verifyHostname(String hostname, X509Certificate certificate) {
        // Lowercasing here, plus lowercasing the pattern in the overload, makes DNS matching
        // case-insensitive.
        hostname = hostname.toLowerCase();
        List<String> altNames = getSubjectAltNames(certificate, ALT_DNS_NAME);
        for (String altName : altNames) {
            if (verifyHostname(hostname, altName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects null or empty names, a leading dot or a trailing "..", for both host and pattern.
     */
    public boolean verifyHostname(String hostname, String pattern) {
        if (hostname == null || hostname.length() == 0 || hostname.startsWith(".") || hostname.endsWith("..")) {
            // invalid host name
            return false;
        }
        if (pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern.endsWith("..")) {
            // invalid domain name
            return false;
        }
        // A trailing dot is added to both so "a.b.c" and "a.b.c." compare equal.
        if (!hostname.endsWith(".")) {
            hostname += ".";
        }
        if (!pattern.endsWith(".")) {
            pattern += ".";
        }
        pattern = pattern.toLowerCase();

        if (!pattern.contains("*")) {
            // not a wildcard pattern, so do an exact match
            return hostname.equals(pattern);
        }
        // wildcard pattern

        if (!pattern.startsWith("*.") || pattern.indexOf('*', 1)!=-1) {
            // we don't support other wildcard formats at this time.
            return false;
        }


        // Once both end in a dot, a host shorter than the pattern cannot match, e.g. "b.c."
        // against "*.b.c.".
        if (hostname.length() < pattern.length()) {
            // hostname too short
            return false;
        }

        // After the dot was added, "*." means the pattern was a bare "*", which is refused.
        if ("*.".equals(pattern)) {
            // wildcard pattern is not valid.
            return false;
        }

        // match the end of the pattern
        String ptDomain = pattern.substring(1);
        // The suffix is the pattern minus the star, e.g. "*.b.c." gives ".b.c.", and the host must
        // end with it.
        if (!hostname.endsWith(ptDomain)) {
            return false;
        }

        // special simple case -- '*.domain.com' will match 'a.domain.com' but not 'a.b.domain.com'
        int length = hostname.length() - ptDomain.length();
        // length counts the characters before the suffix, i.e. the label the star stands for; a
        // dot inside it means more than one label. For "a.b.c." length is 1 and no dot is found,
        // so it matches; for "x.a.b.c." length is 3 and a dot sits at index 1, so it is refused.
        if (length > 0  &&  hostname.lastIndexOf('.', length-1) != -1) {
            // too many dots.
            return false;
        }
        return true;
    }
}
