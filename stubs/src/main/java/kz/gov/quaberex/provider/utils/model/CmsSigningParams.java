/* Stand-in for the provider utility library's CMS signing parameters. */
package kz.gov.quaberex.provider.utils.model;

public class CmsSigningParams extends SigningParams {

    private boolean decode;

    private boolean encapsulate;

    private boolean digested;

    private TSAProfile tsaProfile;

    /** True when the data are Base64 text to decode before signing. */
    public boolean isDecode() {
        return decode;
    }

    /** True when the data go inside the CMS; false for a detached signature. */
    public boolean isEncapsulate() {
        return encapsulate;
    }

    /** True when the data are already the digest of the content to sign. */
    public boolean isDigested() {
        return digested;
    }

    /** The time-stamp profile, or null for no time-stamp. */
    public TSAProfile getTsaProfile() {
        return tsaProfile;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final CmsSigningParams params = new CmsSigningParams();

        public Builder decode(boolean decode) {
            params.decode = decode;
            return this;
        }

        public Builder encapsulate(boolean encapsulate) {
            params.encapsulate = encapsulate;
            return this;
        }

        public Builder digested(boolean digested) {
            params.digested = digested;
            return this;
        }

        public Builder tsaProfile(TSAProfile tsaProfile) {
            params.tsaProfile = tsaProfile;
            return this;
        }

        public Builder allowRevoked(boolean allowRevoked) {
            params.allowRevoked = allowRevoked;
            return this;
        }

        public CmsSigningParams build() {
            return params;
        }
    }
}
