/*
 * Mutable holder of four strings, each read and written through its own getter and setter with no
 * checks or conversion.
 */
package kz.gov.quaberex.knca.applet;

public class KeyInfo {
 
	/**
	 * Fields are package-private, so code in this package can also read or set them directly,
	 * bypassing the setters.
	 */
	String subjectDN;
	String certNotBefore;
	String certInfo;
	String certNotAfter;
	
	public String getSubjectDN() {
		return subjectDN;
	}
	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}
	public String getCertNotBefore() {
		return certNotBefore;
	}
	public void setCertNotBefore(String certNotBefore) {
		this.certNotBefore = certNotBefore;
	}
	public String getCertInfo() {
		return certInfo;
	}
	public void setCertInfo(String certInfo) {
		this.certInfo = certInfo;
	}
	public String getCertNotAfter() {
		return certNotAfter;
	}
	public void setCertNotAfter(String certNotAfter) {
		this.certNotAfter = certNotAfter;
	}
	
}
