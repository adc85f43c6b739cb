/* Stand-in for the provider utility library's certificate kinds. */
package kz.gov.quaberex.reference;

public enum KNCACertificateType {
    /** For logging in: extended key usage clientAuth, or (older certificates) key encipherment or agreement. */
    AUTHENTICATION,
    /** For signing: key usage nonRepudiation, or extended key usage emailProtection. */
    SIGNATURE
}
