/* Stand-in for the provider utility library's time-stamp policies; the OID is the stand-in TSA's own (example arc). */
package kz.gov.quaberex.reference;

public enum TSAPolicy {
    TSA_GOST_2015("2.999.3161.2015");

    private final String policyOid;

    TSAPolicy(String policyOid) {
        this.policyOid = policyOid;
    }

    public String getPolicyOid() {
        return policyOid;
    }
}
