/*
 * Immutable bundle of one signer's data: extended key usages, certificate chain and identifier
 * strings.
 */
package kz.gov.quaberex.knca.basics.data;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import lombok.Value;

@Value
public class SignerParams {
    Set<String> extKeyUsages;
    List<X509Certificate> chain;
    String iin;
    String bin;
    String serialNumber;
}
