/*
 * Stand-in for the KALKAN provider's X509Name: BouncyCastle's X509Name. Its text form also takes "G"
 * (givenName) and "S" (stateOrProvinceName) as attribute names.
 */
package kz.gov.quaberex.kalkan.asn1.x509;

import java.util.Hashtable;
import java.util.Vector;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class X509Name extends org.bouncycastle.asn1.x509.X509Name implements ASN1Encodable {

    public static final DERObjectIdentifier CN = new DERObjectIdentifier("2.5.4.3");
    public static final DERObjectIdentifier SERIALNUMBER = new DERObjectIdentifier("2.5.4.5");
    public static final DERObjectIdentifier O = new DERObjectIdentifier("2.5.4.10");
    public static final DERObjectIdentifier OU = new DERObjectIdentifier("2.5.4.11");
    public static final DERObjectIdentifier G = new DERObjectIdentifier("2.5.4.42");

    @SuppressWarnings("unchecked")
    private static final Hashtable<Object, Object> LOOK_UP = new Hashtable<>(DefaultLookUp);
    static {
        LOOK_UP.put("g", G);
        LOOK_UP.put("s", ST);
    }

    /** A name in text form such as "CN=NAME, SERIALNUMBER=IIN123456789012, C=KZ". */
    public X509Name(String dirName) {
        super(false, LOOK_UP, dirName);
    }

    /** The attributes in the order of oids, each with its value in values. */
    public X509Name(Vector<? extends ASN1ObjectIdentifier> oids, Hashtable<? extends ASN1ObjectIdentifier, String> values) {
        super(oids, values);
    }

    /** The values of the attribute oid, in order. */
    @Override
    @SuppressWarnings("unchecked")
    public Vector<String> getValues(ASN1ObjectIdentifier oid) {
        return super.getValues(oid);
    }
}
