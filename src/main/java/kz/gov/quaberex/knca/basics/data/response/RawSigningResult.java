/*
 * Immutable pair of signature strings and one certificate string, not a LayerResponse.
 */
package kz.gov.quaberex.knca.basics.data.response;

import lombok.Value;

@Value
public final class RawSigningResult {
    String[] signatures;
    String certificate;
}
