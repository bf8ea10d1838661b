package kz.prilano.crypto;

/**
 * A single-block cipher. The caller supplies whole blocks of getBlockSize() bytes and keeps track
 * of offsets.
 */
public interface BlockCipher {
    /**
     * Must be called before processBlock. forEncryption picks the direction. The params type each
     * implementation accepts is its own, and unsuitable params throw IllegalArgumentException.
     */
    public void init(
            boolean           forEncryption,
            CipherParameters  params)
            throws IllegalArgumentException;

    /**
     * return the algorithm name.
     *
     * @return the algorithm name for this algorithm.
     */
    public String getAlgorithmName();

    /**
     * return the block size for this cipher (in bytes).
     *
     * @return the block size for this cipher in bytes.
     */
    public int getBlockSize();


    /**
     * process a block.
     *
     * @param in the input buffer.
     * @param inOff offset into the in array the data starts at.
     * @param out the output buffer.
     * @param outOff offset into the out array the output will start at.
     * @exception DataLengthException if there isn't enough data in in, or
     * space in out.
     * @exception IllegalStateException if the cipher isn't initialised.
     * @return the number of bytes processed and produced.
     */
    public int processBlock(
            byte[]      in,
            int inOff,
            byte[]      out,
            int outOff)
            throws DataLengthException, IllegalStateException;


    /**
     * reset the cipher. After resetting the cipher is in the same state
     * as it was after the last init (if there was one).
     */
    public void reset();

}
