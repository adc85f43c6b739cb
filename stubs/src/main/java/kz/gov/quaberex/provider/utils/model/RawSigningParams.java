/* Stand-in for the provider utility library's raw signature parameters. */
package kz.gov.quaberex.provider.utils.model;

public class RawSigningParams extends SigningParams {

    private boolean decode;

    private boolean outputCert;

    /** True when the data are Base64 text to decode before signing. */
    public boolean isDecode() {
        return decode;
    }

    /** True when the signer's certificate goes back with the signatures. */
    public boolean isOutputCert() {
        return outputCert;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final RawSigningParams params = new RawSigningParams();

        public Builder decode(boolean decode) {
            params.decode = decode;
            return this;
        }

        public Builder outputCert(boolean outputCert) {
            params.outputCert = outputCert;
            return this;
        }

        public RawSigningParams build() {
            return params;
        }
    }
}
