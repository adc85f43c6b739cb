/*
 * Two policy qualifier kinds, each carrying its qualifier OID as a string; genCertificatePolicies
 * encodes CPS as a plain value and any other kind as a user notice.
 */
package kz.gov.quaberex.knca.applet.extension;

import kz.gov.quaberex.kalkan.asn1.x509.PolicyQualifierId;

public enum CertificatePoliciesParamDetailType {
	CPS(PolicyQualifierId.id_qt_cps.toString()),
	UNOTICE(PolicyQualifierId.id_qt_unotice.toString());
	
	private String id;
	private CertificatePoliciesParamDetailType(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
}
