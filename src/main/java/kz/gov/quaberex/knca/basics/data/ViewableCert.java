/*
 * Immutable, builder-made certificate view with display name, alias and revoked and disabled
 * flags.
 */
package kz.gov.quaberex.knca.basics.data;

import java.security.cert.X509Certificate;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ViewableCert implements Comparable<ViewableCert> {
    X509Certificate certificate;
    String commonName;
    String alias;
    boolean revoked;
    boolean disabled;

    /**
     * Orders by validity start, earliest first; a null certificate throws NullPointerException.
     */
    @Override
    public int compareTo(ViewableCert o) {
        return getCertificate().getNotBefore().compareTo(o.getCertificate().getNotBefore());
    }
}
