/* Stand-in for the provider utility library's XML signing parameters. */
package kz.gov.quaberex.provider.utils.model;

public class XmlSigningParams extends SigningParams {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final XmlSigningParams params = new XmlSigningParams();

        public Builder allowExpired(boolean allowExpired) {
            params.allowExpired = allowExpired;
            return this;
        }

        public Builder allowRevoked(boolean allowRevoked) {
            params.allowRevoked = allowRevoked;
            return this;
        }

        public XmlSigningParams build() {
            return params;
        }
    }
}
