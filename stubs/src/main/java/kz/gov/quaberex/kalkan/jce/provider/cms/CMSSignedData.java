/* Stand-in for the KALKAN provider's CMSSignedData: BouncyCastle's. */
package kz.gov.quaberex.kalkan.jce.provider.cms;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSException;

/**
 * Subclasses BouncyCastle's CMSSignedData; replaceSigners rebuilds BouncyCastle's result as this
 * type, keeping signed content, and rethrows CMSException as IllegalStateException.
 */
public class CMSSignedData extends org.bouncycastle.cms.CMSSignedData {

    public CMSSignedData(ContentInfo contentInfo) throws CMSException {
        super(contentInfo);
    }

    public CMSSignedData(org.bouncycastle.cms.CMSProcessable signedContent, ContentInfo contentInfo) throws CMSException {
        super(signedContent, contentInfo);
    }

    static CMSSignedData of(org.bouncycastle.cms.CMSSignedData data) throws CMSException {
        return data.getSignedContent() == null ? new CMSSignedData(data.toASN1Structure())
                : new CMSSignedData(data.getSignedContent(), data.toASN1Structure());
    }

    /** A copy of data with the given signers (e.g. with a timestamp added). */
    public static CMSSignedData replaceSigners(org.bouncycastle.cms.CMSSignedData data,
            org.bouncycastle.cms.SignerInformationStore signers) {
        try {
            return of(org.bouncycastle.cms.CMSSignedData.replaceSigners(data, signers));
        } catch (CMSException e) {
            throw new IllegalStateException(e);
        }
    }
}
