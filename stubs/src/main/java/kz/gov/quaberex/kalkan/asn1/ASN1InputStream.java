/*
 * Stand-in for the KALKAN provider's ASN1InputStream: BouncyCastle's ASN1InputStream; an object read
 * at the top level that has a stand-in type (octet string, object identifier, sequence) comes as that.
 */
package kz.gov.quaberex.kalkan.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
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
        if (o instanceof ASN1ObjectIdentifier && !(o instanceof DERObjectIdentifier)) {
            return new DERObjectIdentifier(((ASN1ObjectIdentifier) o).getId());
        }
        if (o instanceof org.bouncycastle.asn1.ASN1Sequence && !(o instanceof DERSequence)) {
            return new DERSequence(((org.bouncycastle.asn1.ASN1Sequence) o).toArray());
        }
        return o;
    }
}
