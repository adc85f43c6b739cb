/*
 * Immutable layer response that carries one list of strings, pems.
 */
package kz.gov.quaberex.knca.basics.data.response;

import java.util.List;

import lombok.Value;

@Value
public final class CsrResponse implements LayerResponse {
    List<String> pems;
}
