/*
 * Immutable layer response that carries a single boolean result flag.
 */
package kz.gov.quaberex.knca.basics.data.response;

import lombok.Value;

@Value
public final class ImportCertResponse implements LayerResponse {
    boolean result;
}
