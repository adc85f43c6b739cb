/* Stand-in for the KALKAN provider's OCSP error codes. */
package kz.gov.quaberex.kalkan.exception;

public enum OCSPCode implements ErrorCode {
    /** The responder says the certificate is revoked. */
    STATUS_REVOKED,
    /** The responder does not know the certificate. */
    STATUS_UNKNOWN,
    /** No responder, or no usable answer. */
    NO_RESPONSE
}
