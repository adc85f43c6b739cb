/* Stand-in for the KALKAN library's KALKANUtils: key identifiers and a PKCS#10 extension request, on BouncyCastle. */
package kz.gov.quaberex.kalkan.util;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.util.encoders.Hex;

public final class KALKANUtils {

    private KALKANUtils() {
    }

    /** SHA-1 of the public key's bits (the subject key identifier of RFC 5280, method 1). */
    public static byte[] createKeyId(PublicKey publicKey) {
        byte[] bits = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()).getPublicKeyData().getBytes();
        try {
            return MessageDigest.getInstance("SHA-1").digest(bits);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** createKeyId as lower-case hex. */
    public static String getKeyIdFromPK(PublicKey publicKey) {
        return Hex.encodeStr(createKeyId(publicKey));
    }

    /**
     * The attributes of a certification request: one extensionRequest holding the subject key
     * identifier keyId (hex) and, when sanArray is neither null nor empty, a subject alternative
     * name of those DNS names.
     */
    public static ASN1Set getExtensionReqSet(String keyId, String[] sanArray) throws IOException {
        ExtensionsGenerator gen = new ExtensionsGenerator();
        gen.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(Hex.decode(keyId)));
        if (sanArray != null && sanArray.length > 0) {
            GeneralName[] names = new GeneralName[sanArray.length];
            for (int i = 0; i < sanArray.length; i++) {
                names[i] = new GeneralName(GeneralName.dNSName, sanArray[i]);
            }
            gen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        }
        return new ASN1Set(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(gen.generate())));
    }
}
