/*
 * Accepts any object that is not an X509Certificate; null also passes, since instanceof is false
 * for null.
 */
package app.wifi.policy;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.function.Predicate;

public final class NonX509CertificatePredicate implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return !((Certificate) obj instanceof X509Certificate);
    }
}
