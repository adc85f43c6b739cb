/* Stand-in for the KALKAN provider's error codes: what a KalkanException carries. */
package kz.gov.quaberex.kalkan.exception;

public interface ErrorCode {
}
