/* Stand-in for the provider utility library's signing parameters: what every format shares. */
package kz.gov.quaberex.provider.utils.model;

public abstract class SigningParams {

    protected boolean allowExpired;

    protected boolean allowRevoked;

    /** True when a certificate outside its validity period may still sign. */
    public boolean isAllowExpired() {
        return allowExpired;
    }

    /** True when a revoked certificate may still sign. */
    public boolean isAllowRevoked() {
        return allowRevoked;
    }
}
