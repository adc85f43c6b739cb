/*
 * Stand-in for the KALKAN provider's signature named after GOST 2015 stand-in keys ("ECGOST3410-2012",
 * their key algorithm): BouncyCastle's GOST R 34.11-2012 with ECGOST3410-2012 signature of the key's
 * size, 256 or 512 bits.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECKey;

public class GOST2012SignatureSpi extends SignatureSpi {

    private Signature delegate;

    private void choose(Key key) throws InvalidKeyException {
        int bits;
        if (key instanceof ECKey) {
            bits = ((ECKey) key).getParams().getOrder().bitLength();
        } else if (key instanceof org.bouncycastle.jce.interfaces.ECKey && ((org.bouncycastle.jce.interfaces.ECKey) key).getParameters() != null) {
            bits = ((org.bouncycastle.jce.interfaces.ECKey) key).getParameters().getN().bitLength();
        } else {
            throw new InvalidKeyException("Not a GOST 2012 key");
        }
        try {
            delegate = Signature.getInstance(bits > 256 ? "GOST3411-2012-512WITHECGOST3410-2012-512"
                    : "GOST3411-2012-256WITHECGOST3410-2012-256", KalkanProvider.BC);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        choose(publicKey);
        delegate.initVerify(publicKey);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        choose(privateKey);
        delegate.initSign(privateKey);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        delegate.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        delegate.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return delegate.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        return delegate.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException();
    }
}
