/*
 * Adapts a Digest and a DSA signer to the JCA Signature API. Update calls feed the digest, and
 * sign or verify finalises the hash and hands it to the signer. Both init methods wrap the key in
 * GammaParameters tagged with the hash algorithm id. Each nested class fixes a signature name, a
 * GammaGost3411Digest algorithm id and the matching hash id. Verification tries four byte layouts
 * of the signature before it reports failure. close releases the digest when it is a
 * GammaGost3411Digest.
 */
package kz.prilano.jce.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import kz.prilano.asn1.pkcs.PKCSObjectIdentifiers;
import kz.prilano.asn1.x509.X509ObjectIdentifiers;
import kz.prilano.core.UtilCM;
import kz.prilano.crypto.DSA;
import kz.prilano.crypto.Digest;
import kz.prilano.crypto.digests.GammaGost3411Digest;
import kz.prilano.crypto.params.GammaParameters;
import kz.prilano.crypto.signers.ECGOST3410Signer;
import kz.prilano.jce.exception.CSPException;

public class JDKGOST3410Signer
        extends Signature
        implements PKCSObjectIdentifiers, X509ObjectIdentifiers, AutoCloseable {

    private Digest digest;
    private DSA signer;
    /**
     * Default hash id, which the three-argument constructor keeps.
     */
    private int hAlgID = 0x801d;

    protected JDKGOST3410Signer(String name, Digest digest, DSA signer) {
        super(name);
        this.digest = digest;
        this.signer = signer;
    }

    protected JDKGOST3410Signer(String name, Digest digest, DSA signer, int hshAlgID) {
        super(name);
        this.digest = digest;
        this.signer = signer;
        this.hAlgID = hshAlgID;
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        // Resets the digest before verifying so earlier input is not hashed in. A CSPException
        // raised by the reset is reported as InvalidKeyException.
        GammaParameters param = new GammaParameters(publicKey);
        param.sethashAlgID(hAlgID);
        try {
            digest.reset();
        } catch (CSPException e) {
            throw new InvalidKeyException(e);
        }
        signer.init(false, param);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        GammaParameters param = new GammaParameters(privateKey);
        param.sethashAlgID(hAlgID);
        signer.init(true, param);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        try {
            digest.update(b);
        } catch (CSPException e) {
            throw new SignatureException(e);
        }
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        digest.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        byte[] sigBytes = null;
        try {
            // The output buffer is sized from the digest itself, so any digest length is handled,
            // and any failure while finalising or signing becomes SignatureException.
            byte[] hash = new byte[digest.getDigestSize()];
            digest.doFinal(hash, 0);
            sigBytes = signer.generateSignature(hash);
        } catch (Exception e) {
            throw new SignatureException(e);
        }
        return sigBytes;
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        // Verification is tried on the signature as given, then fully reversed, then with each
        // half reversed, and then with the halves swapped, stopping at the first layout that
        // passes.
        boolean ret = false;
        byte[] revSign = null;
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        ret = signer.verifySignature(hash, sigBytes);
        if (!ret) { //Неудачное выполнение
            //Смена порядка байт
            revSign = UtilCM.inverseCopyByte(sigBytes, 0, sigBytes.length);
            ret = signer.verifySignature(hash, revSign);
            if (!ret) { //Неудачное выполнение
                //Обращение порядка байт в каждой половине
                revSign = new byte[sigBytes.length];
                // For a 64-byte signature, this gives revSign[0]=sig[31], revSign[31]=sig[0] and
                // revSign[32]=sig[63]. With an odd length such as 65, the middle byte is skipped
                // and the last byte of revSign stays zero.
                for (int i = 0; i < sigBytes.length / 2; i++) {
                    revSign[i] = sigBytes[sigBytes.length / 2 - i - 1];
                }
                for (int i = 0; i < sigBytes.length / 2; i++) {
                    revSign[i + sigBytes.length / 2] = sigBytes[sigBytes.length - i - 1];
                }
                ret = signer.verifySignature(hash, revSign);
                if (!ret) { //Перестановка половин
                    revSign = new byte[sigBytes.length];
                    // For 64 bytes, revSign[0..31] = sig[32..63] and revSign[32..63] = sig[0..31].
                    for (int i = 0; i < sigBytes.length / 2; i++) {
                        revSign[i + sigBytes.length / 2] = sigBytes[i];
                    }
                    for (int i = 0; i < sigBytes.length / 2; i++) {
                        revSign[i] = sigBytes[sigBytes.length / 2 + i];
                    }
                    ret = signer.verifySignature(hash, revSign);
                }
            }
        }
        return ret;
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    /**
     * Uses the three-argument constructor, so hAlgID keeps its default of 0x801d, the same id
     * given to its digest. Every other variant passes one id to both the digest and the hash id.
     */
    public static class ecgost34310 extends JDKGOST3410Signer {
        public ecgost34310() throws CSPException {
            super("GOST3411withECGOST34310", new GammaGost3411Digest(0x801d), new ECGOST3410Signer());
        }
    }

    public static class ecsha1 extends JDKGOST3410Signer {
        public ecsha1() throws CSPException {
            super("SHA1withRSA", new GammaGost3411Digest(0x8004), new ECGOST3410Signer(), 0x8004);
        }
    }

    public static class ecsha256 extends JDKGOST3410Signer {
        public ecsha256() throws CSPException {
            super("SHA256withRSA", new GammaGost3411Digest(0x800c), new ECGOST3410Signer(), 0x800c);
        }
    }

    public static class tumar extends JDKGOST3410Signer {
        public tumar() throws CSPException {
            super("TUMARwithECGOST34310", new GammaGost3411Digest(0x801c), new ECGOST3410Signer(), 0x801c);
        }
    }

    public static class cryptopro extends JDKGOST3410Signer {
        public cryptopro() throws CSPException {
            super("GOST3411WITHGOST3410-2001", new GammaGost3411Digest(0x8015), new ECGOST3410Signer(), 0x8015);
        }
    }

    public static class kzgost34310 extends JDKGOST3410Signer {
        public kzgost34310() throws CSPException {
            super("KZWITHGOST34310", new GammaGost3411Digest(0x801d), new ECGOST3410Signer(), 0x801d);
        }
    }

    public static class gost2012_512 extends JDKGOST3410Signer {
        public gost2012_512() throws CSPException {
            super("GOST2012512withECGOST3410", new GammaGost3411Digest(0x8023), new ECGOST3410Signer(), 0x8023);
        }
    }

    public static class gost2012_256 extends JDKGOST3410Signer {
        public gost2012_256() throws CSPException {
            super("GOST2012256withECGOST3410", new GammaGost3411Digest(0x8022), new ECGOST3410Signer(), 0x8022);
        }
    }

    @Override
    public void close() {
        // Only a GammaGost3411Digest is closed here. Any other Digest is left as it is.
        if (digest != null && digest instanceof GammaGost3411Digest) {
            ((GammaGost3411Digest) digest).close();
        }
    }
}
