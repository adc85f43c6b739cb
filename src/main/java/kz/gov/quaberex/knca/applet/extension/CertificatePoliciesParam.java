/*
 * Pairs a policy OID with qualifier details; ExtensionImpl.genCertificatePolicies builds one
 * PolicyInformation from each, leaving out qualifiers when the list is null or empty.
 */
package kz.gov.quaberex.knca.applet.extension;

import java.util.List;

public class CertificatePoliciesParam {
	private String objectId;
	private List<CertificatePoliciesParamDetail> details;
	
	public CertificatePoliciesParam(String objectId, List<CertificatePoliciesParamDetail> details) {
		this.objectId = objectId;
		this.details = details;
	}
	
	public List<CertificatePoliciesParamDetail> getDetails() {
		return details;
	}
	public String getObjectId() {
		return objectId;
	}
	
}
