package kz.gov.quaberex.knca.basics.data.response;

import lombok.Value;

/**
 * Immutable response carrying the signing result: one signature, several, or a RawSigningResult.
 */
@Value
public final class SigningResponse<T> implements LayerResponse {
    T result;
}
