/* Stand-in for the KALKAN provider's UserNotice: BouncyCastle's UserNotice. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.NoticeReference;

public class UserNotice extends org.bouncycastle.asn1.x509.UserNotice implements ASN1Encodable {

    /** noticeRef may be null; the explicit text is a UTF8String. */
    public UserNotice(NoticeReference noticeRef, String explicitText) {
        super(noticeRef, explicitText);
    }
}
