/*
 * Holds a reference to a private key kept on a SafeNet token, identified by the token handle and a
 * key name, and exposes it as an ECPrivateKey that carries no key material. getDHBlob does key
 * agreement on the token with the public key from a peer certificate. It then generates a random
 * session key, derives a 64-byte value from it through the Tumar CSP hash functions, and encrypts
 * that value under the agreed key with GOST 28147 in CFB mode. The result is returned as a
 * fixed-layout byte blob. The session key and IV from the last successful call stay in fields and
 * can be read through getSesKey and getIv.
 */
package kz.prilano.jce.provider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

import kz.prilano.core.UtilCM;
import kz.prilano.crypto.BufferedBlockCipher;
import kz.prilano.crypto.chiper.GOST28147Engine;
import kz.prilano.crypto.mode.CFBBlockCipher;
import kz.prilano.crypto.params.KeyParameter;
import kz.prilano.crypto.params.ParametersWithIV;
import kz.prilano.crypto.params.ParametersWithSBox;
import kz.prilano.crypto.pcsc.ResponceCard;
import javax.smartcardio.CardException;
import kz.prilano.crypto.pcsc.safenet.TokenSafeNet;
import kz.prilano.jce.exception.JCEHardwareException;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.util.Arrays;

public class JCESafeNetPrivateKey implements ECPrivateKey {

    private TokenSafeNet token;
    private int algId;
    private String password;
    private String name;
    /**
     * Holds the session key from the last getDHBlob call, cut to at most 32 bytes; it is null
     * until a call has got past the second random request.
     */
    private byte[] sesKey = null;
    /**
     * Holds the 8-byte random IV that the last getDHBlob call used both to seed CFB mode and to
     * write into the blob; it is null before any call.
     */
    private byte[] iv = null;

    public JCESafeNetPrivateKey(TokenSafeNet token, String name, int algId, String password) {
        this.token = token;
        this.algId = algId;
        this.password = password;
        this.name = name;
    }

    /**
     * Takes a DER or PEM X.509 certificate and returns 103 bytes: 19 header bytes, 8 bytes of IV,
     * 2 header bytes, 8 bytes of encrypted IV, 2 header bytes and 64 bytes of encrypted derived
     * key, so 19+8+2+8+2+64 = 103.
     */
    public byte[] getDHBlob(byte[] certBlob) {
        byte[] ret = null;
        Number hProv = 0;
        Number hHash = 0;
        try {
            // Needs a certificate provider registered under the name "GAMMA"; if none is
            // registered, NoSuchProviderException is raised, which the catch below wraps.
            CertificateFactory cf = CertificateFactory.getInstance(
                    "X.509", "GAMMA");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBlob));
            // Keeps every byte of the encoded public key after the first 16, then passes them
            // through reverseParts before they go to the token.
            byte[] pubKey = UtilCM.copyByte(cert.getPublicKey().getEncoded(), 16, cert.getPublicKey().getEncoded().length - 16);
            pubKey = UtilCM.reverseParts(pubKey, 0);
            ResponceCard responceCard = token.genRandom(8);
            // Each token reply is checked for the ISO 7816 success status word 0x9000, and any
            // other status aborts with the code in the message.
            if (responceCard.getRetCode() != 0x9000) {
                throw new JCEHardwareException("Error gen random [" + Integer.toString(responceCard.getRetCode()) + "]");
            }
            byte[] ukm = responceCard.getData();
            ukm = new byte[8];
            ukm[0] = 0x00;
            ukm[1] = 0x00;
            ukm[2] = 0x00;
            ukm[3] = 0x00;
            ukm[4] = 0x00;
            ukm[5] = 0x00;
            ukm[6] = 0x00;
            ukm[7] = 0x01;

            responceCard = token.makeDH(name, pubKey, ukm);

            if (responceCard.getRetCode() != 0x9000) {
                throw new JCEHardwareException("Error gen random [" + Integer.toString(responceCard.getRetCode()) + "]");
            }
            byte[] dh = UtilCM.reverseParts(responceCard.getData(), 0);
            byte[] dhKey = new byte[32];

            // dhKey starts as zeros, so after both passes dhKey[j] = dh[j] ^ dh[j+32]. For
            // example, dh[0]=0x0F and dh[32]=0xF0 give 0xFF. The token reply must therefore be at
            // least 64 bytes long.
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 32; j++) {
                    dhKey[j] ^= dh[j + i * 32];
                }
            }
            responceCard = token.genRandom(32);
            if (responceCard.getRetCode() != 0x9000) {
                throw new JCEHardwareException("Error gen random [" + Integer.toString(responceCard.getRetCode()) + "]");
            }
            sesKey = responceCard.getData();
            // A longer random reply is cut to its first 32 bytes, and a shorter one is kept
            // unchanged.
            if (sesKey.length > 32) {
                sesKey = UtilCM.copyByte(sesKey, 0, 32);
            }

            // Hashes the session key in a CSP context. The 32 bytes read back are indexed by the
            // pad loop below, so this hash must be at least 32 bytes.
            hProv = TumarCspFunctions.cpAcquireContext("", 0xf0000000, 0);
            hHash = TumarCspFunctions.cpCreateHash(hProv, 32797, 0, 0);
            TumarCspFunctions.cpHashData(hProv, hHash, sesKey, sesKey.length, 0);
            byte[] localsesKey = TumarCspFunctions.cpGetHashParamData(hProv, hHash, 2, 0);
            TumarCspFunctions.cpDestroyHash(hProv, hHash);

            // The first 32 bytes of each pad are the hash XORed with a constant, and the last 32
            // bytes are the constant alone. For example, a hash byte of 0x01 gives pad1[0]=0x37
            // and pad2[0]=0x5d, while pad1[40] is 0x36.
            byte[] pad1 = new byte[64];
            byte[] pad2 = new byte[64];
            for (int i = 0; i < 64; i++) {
                pad1[i] = (byte) (0x36 ^ (i < 32 ? localsesKey[i] : 0x00));
                pad2[i] = (byte) (0x5c ^ (i < 32 ? localsesKey[i] : 0x00));
            }
            hHash = TumarCspFunctions.cpCreateHash(hProv, 32797, 0, 0);
            TumarCspFunctions.cpHashData(hProv, hHash, pad1, pad1.length, 0);
            localsesKey = TumarCspFunctions.cpGetHashParamData(hProv, hHash, 2, 0);
            TumarCspFunctions.cpDestroyHash(hProv, hHash);

            hHash = TumarCspFunctions.cpCreateHash(hProv, 32797, 0, 0);
            TumarCspFunctions.cpHashData(hProv, hHash, pad2, pad2.length, 0);
            byte[] localsesKey2 = TumarCspFunctions.cpGetHashParamData(hProv, hHash, 2, 0);
            // Joining the two pad hashes gives the 64 bytes that are later encrypted. The final
            // copy of 64 bytes from buf depends on this total length.
            localsesKey = UtilCM.concat(localsesKey, localsesKey2);
            TumarCspFunctions.cpDestroyHash(hProv, hHash);
            TumarCspFunctions.cpReleaseContext(hProv, 0);

            // Extends the 32-byte agreed key with 32 zero bytes, so the key parameter receives 64
            // bytes.
            byte[] keyPad = new byte[32];
            Arrays.fill(keyPad, (byte) 0x00);
            dhKey = UtilCM.concat(dhKey, keyPad);

            KeyParameter keyParameter = new KeyParameter(dhKey);
            ParametersWithSBox sBox = new ParametersWithSBox(keyParameter, GOST28147Engine.getSBox("D-G"));

            responceCard = token.genRandom(8);
            if (responceCard.getRetCode() != 0x9000) {
                throw new JCEHardwareException("Error gen random [" + Integer.toString(responceCard.getRetCode()) + "]");
            }
            iv = responceCard.getData();

            ParametersWithIV secKeyParam = new ParametersWithIV(sBox, iv);

            // Builds GOST 28147 in CFB mode with 64-bit feedback, which equals the cipher's 8-byte
            // block.
            BufferedBlockCipher blockCipher = new BufferedBlockCipher(
                    new CFBBlockCipher(
                            new GOST28147Engine(), 64));

            // The IV is encrypted first and the derived key second on the same cipher state. CFB
            // chains each block on the one before, so swapping these two calls would change both
            // ciphertexts.
            blockCipher.reset();
            blockCipher.init(true, secKeyParam);
            byte[] bufiv = new byte[iv.length];
            blockCipher.processBytes(iv, 0, iv.length, bufiv, 0);
            byte[] buf = new byte[localsesKey.length];
            blockCipher.processBytes(localsesKey, 0, localsesKey.length, buf, 0);

            byte[] h1 = {0x1, 0x2, 0x0, 0x0, 0x1f, 0x68, 0x4, 0x0, 0x1f, 0x68, 0x0, 0x0, 0x30, 0x59, 0x2, 0x1, 0x4, 0x4, 0x8};
            byte[] h2 = {0x4, 0x8};
            byte[] h3 = {0x4, 0x40};

            byte[] simpleBlob = UtilCM.concat(h1, UtilCM.copyByte(iv, 0, 8));
            simpleBlob = UtilCM.concat(simpleBlob, h2);
            simpleBlob = UtilCM.concat(simpleBlob, UtilCM.copyByte(bufiv, 0, 8));
            simpleBlob = UtilCM.concat(simpleBlob, h3);
            ret = UtilCM.concat(simpleBlob, UtilCM.copyByte(buf, 0, 64));
        } catch (CardException ex) {
            throw new JCEHardwareException("DH key generate error " + ex.getMessage());
        } catch (CertificateException e) {
            throw new JCEHardwareException(e);
        } catch (NoSuchProviderException e) {
            throw new JCEHardwareException(e);
        }

        return ret;
    }

    public TokenSafeNet getToken() {
        return token;
    }

    public int getAlgId() {
        return algId;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the field array itself, not a copy.
     */
    public byte[] getSesKey() {
        return sesKey;
    }

    public byte[] getIv() {
        return iv;
    }

    /**
     * No private scalar, format or parameters are exposed, because the key is reached only through
     * the token and its name.
     */
    @Override
    public BigInteger getS() {
        return null;
    }

    @Override
    public String getAlgorithm() {
        return "ECGAMMAKEY";
    }

    @Override
    public String getFormat() {
        return null;
    }

    /**
     * Returns an empty array instead of null.
     */
    @Override
    public byte[] getEncoded() {
        return new byte[0];
    }

    @Override
    public ECParameterSpec getParams() {
        return null;
    }
}
