/*
 * Mutable request holding the permitted storages and the certificates to import, built through its
 * Lombok builder.
 */
package kz.gov.quaberex.knca.basics.data.request;

import java.security.cert.X509Certificate;
import java.util.List;

import kz.gov.quaberex.knca.basics.data.AllowedStorage;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.jetbrains.annotations.NotNull;

/**
 * The constructor is package-private, so code outside this package uses the builder.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
@Builder
public class ImportCertRequest implements LayerRequest {
	/**
	 * The JetBrains annotation adds no runtime check, so null can still be stored.
	 */
	@NotNull
    private List<AllowedStorage> allowedStorages;
    @NotNull
    private List<X509Certificate> certificates;

}
