/* Stand-in for the KALKAN provider's PEMWriter: BouncyCastle's JcaPEMWriter, also for the stand-in CMS. */
package kz.gov.quaberex.kalkan.openssl;

import java.io.IOException;
import java.io.Writer;

import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class PEMWriter extends JcaPEMWriter {

    public PEMWriter(Writer out) {
        super(out);
    }

    /** Writes a certificate, key, request, or CMS signed data (as "PKCS7") as a PEM block. */
    @Override
    public void writeObject(Object obj) throws IOException {
        super.writeObject(obj instanceof CMSSignedData ? ((CMSSignedData) obj).toASN1Structure() : obj);
    }
}
