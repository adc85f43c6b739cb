/* Stand-in for the KALKAN provider's SignerInformationStore: BouncyCastle's, holding stand-in SignerInformations. */
package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.util.Collection;
import java.util.stream.Collectors;

public class SignerInformationStore extends org.bouncycastle.cms.SignerInformationStore {

    public SignerInformationStore(org.bouncycastle.cms.SignerInformation signer) {
        super(SignerInformation.of(signer));
    }

    /** getSigners() gives SignerInformation objects of this package. */
    public SignerInformationStore(Collection<? extends org.bouncycastle.cms.SignerInformation> signers) {
        super(signers.stream().map(SignerInformation::of).collect(Collectors.toList()));
    }
}
