/* Stand-in for the KALKAN provider's card exception: a KalkanException raised by a smart card. */
package kz.gov.quaberex.kalkan.exception;

public class KALKANCardException extends KalkanException {

    private static final long serialVersionUID = 1L;

    public KALKANCardException(PCSCCode errorCode, String message) {
        super(errorCode, message);
    }

    public KALKANCardException(PCSCCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
