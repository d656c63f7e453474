/*
 * Indexes CA certificates by subject name so that the CA that signed a given certificate can be
 * found. The constructor groups the CAs by subject. findByIssuerAndSignature looks up the
 * certificate's issuer name, then checks the signature against each candidate's public key. The
 * map is filled only in the constructor and is read afterwards.
 */
package unnamed;

import com.squareup.okhttp.internal.tls.TrustRootIndex;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public final class CertificateTrustRootIndex implements TrustRootIndex {
    /**
     * LinkedHashMap keeps subjects in first-seen order, and each list keeps constructor order, so
     * candidates are tried in the order they were passed in.
     */
    public final Map<X500Principal, List<X509Certificate>> certificatesBySubject = new LinkedHashMap<>();

    public CertificateTrustRootIndex(X509Certificate... caCerts) {
        for (X509Certificate caCert : caCerts) {
            X500Principal principal = caCert.getSubjectX500Principal();
            List<X509Certificate> certificates = this.certificatesBySubject.get(principal);
            // Several CAs may share one subject name; they go into one list instead of overwriting
            // each other.
            if (certificates == null) {
                certificates = new ArrayList<>(1);
                this.certificatesBySubject.put(principal, certificates);
            }

            certificates.add(caCert);
        }

    }

    @Override
    public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        X500Principal issuer = cert.getIssuerX500Principal();
        List<X509Certificate> subjectCaCerts = this.certificatesBySubject.get(issuer);
        // No CA has this issuer's name, so no signature check is attempted.
        if (subjectCaCerts == null) {
            return null;
        }

        for (X509Certificate caCert : subjectCaCerts) {
            PublicKey publicKey = caCert.getPublicKey();

            // A matching name is not enough: verify throws unless this key made the signature, and
            // the first CA that passes is returned.
            try {
                cert.verify(publicKey);
                return caCert;
            } catch (Exception ignored) {
                // signature does not match this CA, try the next one
            }
        }
        return null;
    }
}
