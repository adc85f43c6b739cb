/*
 * Stand-in for the KALKAN provider's ASN1InputStream: BouncyCastle's ASN1InputStream; an octet string
 * read at the top level comes as the stand-in's DEROctetString.
 */
package kz.gov.quaberex.kalkan.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1InputStream extends org.bouncycastle.asn1.ASN1InputStream {

    public ASN1InputStream(InputStream in) {
        super(in);
    }

    @Override
    public ASN1Primitive readObject() throws IOException {
        ASN1Primitive o = super.readObject();
        if (o instanceof ASN1OctetString && !(o instanceof DEROctetString)) {
            return new DEROctetString(((ASN1OctetString) o).getOctets());
        }
        return o;
    }
}
