/* Stand-in for the provider utility library's time-stamp profile: the imprint's hash and the policy asked for. */
package kz.gov.quaberex.provider.utils.model;

import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.TSAPolicy;

public class TSAProfile {

    private KalkanHashAlgorithm hashAlgorithm;

    private TSAPolicy tsaPolicy;

    public KalkanHashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(KalkanHashAlgorithm hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public TSAPolicy getTsaPolicy() {
        return tsaPolicy;
    }

    public void setTsaPolicy(TSAPolicy tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }
}
