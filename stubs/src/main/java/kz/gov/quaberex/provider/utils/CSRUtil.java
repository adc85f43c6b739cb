/* Stand-in for the provider utility library's certification request helpers. */
package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.io.StringReader;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import kz.gov.quaberex.kalkan.jce.PKCS10CertificationRequest;

public class CSRUtil {

    /** The request in a PEM block ("CERTIFICATE REQUEST" or "NEW CERTIFICATE REQUEST"). */
    public static PKCS10CertificationRequest getPKCS10CertificationRequest(String pem) throws IOException {
        try (PemReader reader = new PemReader(new StringReader(pem))) {
            PemObject obj = reader.readPemObject();
            if (obj == null || !obj.getType().endsWith("CERTIFICATE REQUEST")) {
                throw new IOException("No certificate request in the text");
            }
            return new PKCS10CertificationRequest(obj.getContent());
        }
    }
}
