/*
 * Immutable pair of origin and allowed storages; @Value makes both fields private final, set only
 * through the constructor.
 */
package kz.gov.quaberex.knca.basics.data.request;

import java.util.List;

import kz.gov.quaberex.knca.basics.data.AllowedStorage;

import lombok.Value;

@Value
public class StorageRequest implements LayerRequest {
    String origin;
    List<AllowedStorage> allowedStorages;
}
