/*
 * Holds an access-method OID and a URI, with no setters;
 * ExtensionImpl.genAuthorityInformationAccess encodes each as one AccessDescription with a URI
 * general name.
 */
package kz.gov.quaberex.knca.applet.extension;

public class AccessDescriptionParam {
	private String accessMethodOid;
	private String accessURI;
	public AccessDescriptionParam(String accessMethodOid, String accessURI) {
		this.accessMethodOid = accessMethodOid;
		this.accessURI = accessURI;
	}
	public String getAccessMethodOid() {
		return accessMethodOid;
	}
	public String getAccessURI() {
		return accessURI;
	}
	
}
