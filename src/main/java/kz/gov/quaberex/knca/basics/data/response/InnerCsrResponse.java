/*
 * Immutable layer response that wraps the storage list CsrStage builds when the user submits.
 */
package kz.gov.quaberex.knca.basics.data.response;

import java.util.List;

import kz.gov.quaberex.knca.basics.data.AllowedStorage;

import lombok.Value;

@Value
public final class InnerCsrResponse implements LayerResponse {
    List<AllowedStorage> allowedStorages;
}
