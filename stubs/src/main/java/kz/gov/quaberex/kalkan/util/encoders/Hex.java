/* Stand-in for the KALKAN provider's Hex encoder: BouncyCastle's Hex, plus text output. */
package kz.gov.quaberex.kalkan.util.encoders;

public class Hex extends org.bouncycastle.util.encoders.Hex {

    /** Lower-case hex of data, two digits a byte. */
    public static String encodeStr(byte[] data) {
        return toHexString(data);
    }
}
