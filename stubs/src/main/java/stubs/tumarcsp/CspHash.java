/*
 * Stand-in for the native TumarCSP (part of stubs.tumarcsp, see TumarCsp): a hash behind a handle.
 * SHA-1/SHA-256 come from the JDK; GOST 34.11-94 (0x8015 CRYPTOPRO and
 * 0x801D GOST3411 with the CryptoPro S-box D-A, the same as the library's PureJavaHash; 0x801C
 * TUMAR with the test S-box D-TEST) and GOST 34.11-2012 256/512 (0x8022/0x8023) from BouncyCastle.
 * Reading the value (HP_HASHVAL = 2) does not end the hash: the library asks for it once for the
 * size and once for the value. Setting HP_HASHVAL makes the hash carry that value (for signing).
 */
package stubs.tumarcsp;

import java.security.MessageDigest;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.util.Memoable;

final class CspHash {

    final int algId;
    long owner;
    private MessageDigest jdk;
    private Digest bc;
    private byte[] fixedValue;
    /** Hash parameters 35, 28, 29 for an attached PKCS#7 (see Requests). */
    byte[] signerCert, content;
    int contentLength;

    CspHash(int algId) {
        this.algId = algId;
        switch (algId) {
            case Algs.CALG_SHA1: jdk = jdk("SHA-1"); break;
            case Algs.CALG_SHA256: jdk = jdk("SHA-256"); break;
            case Algs.CALG_GOST3411:
            case Algs.CALG_GOST_CRYPTOPRO: bc = new GOST3411Digest(GOST28147Engine.getSBox("D-A")); break;
            case Algs.CALG_TUMAR: bc = new GOST3411Digest(GOST28147Engine.getSBox("D-TEST")); break;
            case Algs.CALG_GOST2012_256: bc = new GOST3411_2012_256Digest(); break;
            case Algs.CALG_GOST2012_512: bc = new GOST3411_2012_512Digest(); break;
            default:
                throw CspException.of(CspException.NTE_BAD_ALGID, "unknown hash algorithm " + Integer.toHexString(algId));
        }
    }

    private static MessageDigest jdk(String name) {
        try {
            return MessageDigest.getInstance(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    int size() {
        if (fixedValue != null)
            return fixedValue.length;
        return jdk != null ? jdk.getDigestLength() : bc.getDigestSize();
    }

    void update(byte[] data) {
        if (fixedValue != null)
            throw CspException.of(CspException.NTE_BAD_HASH_STATE, "hash value was set");
        if (jdk != null)
            jdk.update(data);
        else
            bc.update(data, 0, data.length);
    }

    void setValue(byte[] value) {
        fixedValue = value.clone();
    }

    /** The value of the data so far; the hash can take more data afterwards. */
    byte[] value() {
        if (fixedValue != null)
            return fixedValue.clone();
        if (jdk != null) {
            try {
                return ((MessageDigest) jdk.clone()).digest();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
        Digest copy = (Digest) ((Memoable) bc).copy();
        byte[] out = new byte[copy.getDigestSize()];
        copy.doFinal(out, 0);
        return out;
    }
}
