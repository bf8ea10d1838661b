/*
 * Computes a message digest through native provider calls on TumarCspFunctions, holding a provider
 * context handle and a hash handle for one algorithm id. Each constructor acquires the context and
 * then calls reset, which creates the hash handle. update feeds bytes into that handle and doFinal
 * reads the result out. After doFinal, the next update starts a new hash through reset. close
 * destroys the hash before releasing the context.
 */
package kz.prilano.crypto.digests;

import kz.prilano.core.UtilCM;
import kz.prilano.crypto.ExtendedDigest;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class GammaGost3411Digest
implements ExtendedDigest, AutoCloseable {
    private static final boolean IS_DEBUG = false;
    /**
     * Zero means no context is held; close checks for zero before releasing and sets it back to
     * zero afterwards.
     */
    private Number hProvLocal = 0;
    /**
     * Zero means no hash handle, and reset and close destroy it only when it is non-zero.
     */
    private Number hHashLocal = 0;
    private int hashAlgId = 32797;
    /**
     * Set only when reset creates a hash and cleared by doFinal; while it is false, each update
     * calls reset first.
     */
    private boolean readyToUpdate = false;

    public GammaGost3411Digest() {
        this.hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456);
        this.reset();
    }

    public GammaGost3411Digest(int hAlgID) {
        this.hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456);
        this.hashAlgId = hAlgID;
        this.reset();
    }

    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

    /**
     * Copies only the algorithm id from the source and opens its own context and hash, so bytes
     * already hashed into the source are not carried over.
     */
    public GammaGost3411Digest(GammaGost3411Digest digest) {
        this.hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456);
        this.hashAlgId = digest.hashAlgId;
        this.reset();
    }

    @Override
    public int getByteLength() {
        // Same computation as getDigestSize; 32 is returned only when the native call throws.
        int ret = 32;
        try {
            ret = TumarCspFunctions.cpGetHashParamData(this.hProvLocal, this.hHashLocal, 2, 0).length;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public String getAlgorithmName() {
        // Maps each id listed here to a name; any other id falls through to GOST3411, as does the
        // default 32797.
        if (this.hashAlgId == 32797) {
            return "GOST3411";
        }
        if (this.hashAlgId == 32772) {
            return "SHA1";
        }
        if (this.hashAlgId == 32780) {
            return "SHA256";
        }
        if (this.hashAlgId == 32796) {
            return "TUMAR";
        }
        if (this.hashAlgId == 32789) {
            return "CRYPTOPRO";
        }
        if (this.hashAlgId == 32802) {
            return "GOST3411-2012-256";
        }
        if (this.hashAlgId == 32803) {
            return "GOST3411-2012-512";
        }
        return "GOST3411";
    }

    @Override
    public int getDigestSize() {
        // Returns the length of the array read for hash parameter 2, which is the same array
        // doFinal copies out, and falls back to 32 if the call throws.
        int ret = 32;
        try {
            ret = TumarCspFunctions.cpGetHashParamData(this.hProvLocal, this.hHashLocal, 2, 0).length;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void update(byte in) {
        try {
            if (!this.readyToUpdate) {
                this.reset();
            }
            byte[] data = new byte[]{in};
            TumarCspFunctions.cpHashData(this.hProvLocal, this.hHashLocal, data, 1, 0);
        }
        catch (Exception e) {
            // Any provider failure is rethrown unchecked as CSPException.
            throw new CSPException(e);
        }
    }

    @Override
    public void update(byte[] in, int inOff, int len) {
        try {
            if (!this.readyToUpdate) {
                this.reset();
            }
            // Copies the len bytes starting at inOff into a new array, which the native call
            // receives together with length len.
            byte[] data = UtilCM.copyByte(in, inOff, len);
            TumarCspFunctions.cpHashData(this.hProvLocal, this.hHashLocal, data, len, 0);
        }
        catch (Exception e) {
            throw new CSPException(e);
        }
    }

    @Override
    public int doFinal(byte[] out, int outOff) {
        // Cleared first so that the next update builds a fresh hash through reset instead of
        // adding to this one.
        this.readyToUpdate = false;
        byte[] tmp = TumarCspFunctions.cpGetHashParamData(this.hProvLocal, this.hHashLocal, 2, 0);
        // out needs tmp.length free bytes from outOff, or arraycopy throws
        // IndexOutOfBoundsException; the method returns that length.
        System.arraycopy(tmp, 0, out, outOff, tmp.length);
        return tmp.length;
    }

    @Override
    public void reset() {
        try {
            // Errors from destroying the old hash are ignored, so a new hash can still be created.
            if (this.hHashLocal.longValue() != 0L) {
                TumarCspFunctions.cpDestroyHash(this.hProvLocal, this.hHashLocal);
            }
        }
        catch (Exception exception) {
        }
        try {
            // If creation fails, the error is only printed and readyToUpdate keeps its earlier
            // value.
            this.hHashLocal = TumarCspFunctions.cpCreateHash(this.hProvLocal, this.hashAlgId, 0, 0);
            this.readyToUpdate = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        try {
            if (this.hHashLocal.longValue() != 0L) {
                TumarCspFunctions.cpDestroyHash(this.hProvLocal, this.hHashLocal);
            }
        }
        catch (Throwable throwable) {
        }
        // Zeroing both handles makes a later close, including the one from finalize, skip the
        // native calls.
        this.hHashLocal = 0;
        try {
            if (this.hProvLocal.longValue() != 0L) {
                TumarCspFunctions.cpReleaseContext(this.hProvLocal, 0);
            }
        }
        catch (Throwable throwable) {
        }
        this.hProvLocal = 0;
    }
}
