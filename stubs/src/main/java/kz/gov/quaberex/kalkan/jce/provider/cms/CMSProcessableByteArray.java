/* Stand-in for the KALKAN provider's CMSProcessableByteArray: BouncyCastle's CMSProcessableByteArray (type data). */
package kz.gov.quaberex.kalkan.jce.provider.cms;

public class CMSProcessableByteArray extends org.bouncycastle.cms.CMSProcessableByteArray implements CMSProcessable {

    public CMSProcessableByteArray(byte[] bytes) {
        super(bytes);
    }
}
