/* Stand-in for the KALKAN provider's smart card error codes. */
package kz.gov.quaberex.kalkan.exception;

public enum PCSCCode implements ErrorCode {
    /** The PIN was wrong; the exception carries "RetryCount" (Integer, tries left). */
    WRONG_PIN,
    /** The PIN does not fit the card's rules (length, characters). */
    INVALID_PIN_VALUE,
    /** No tries are left. */
    PIN_BLOCKED,
    /** No card in the reader, or no such reader. */
    CARD_NOT_FOUND,
    /** The card is not of the asked type. */
    WRONG_CARD_TYPE,
    /** Any other card or reader failure. */
    CARD_ERROR
}
