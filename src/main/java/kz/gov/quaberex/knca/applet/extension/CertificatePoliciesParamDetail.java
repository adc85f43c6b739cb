package kz.gov.quaberex.knca.applet.extension;

/**
 * One policy qualifier: a CPS pointer (the value is its URI) or a user notice (the value is its
 * explicit text).
 */
public class CertificatePoliciesParamDetail {
	private CertificatePoliciesParamDetailType type;
	private String value;
	
	public CertificatePoliciesParamDetail(CertificatePoliciesParamDetailType type, String value) {
		this.type = type;
		this.value = value;
	}
	
	public CertificatePoliciesParamDetailType getType() {
		return type;
	}
	public String getValue() {
		return value;
	}
	
}
