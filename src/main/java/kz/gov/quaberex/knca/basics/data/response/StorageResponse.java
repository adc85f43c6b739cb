/*
 * Mutable layer response, created through a builder, that maps alias strings to KeyStoreEntry
 * values.
 */
package kz.gov.quaberex.knca.basics.data.response;

import java.util.Map;

import kz.gov.quaberex.reference.KeyStoreEntry;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class StorageResponse implements LayerResponse {

    private Map<String, KeyStoreEntry> aliasToEntry;

}
