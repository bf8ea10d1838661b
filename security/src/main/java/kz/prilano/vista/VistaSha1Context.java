package kz.prilano.vista;

/**
 * State for one VistaSHA1 computation, read and written directly by its methods. All counters
 * start at 0.
 */
public class VistaSha1Context {
	public final static int SHA1HashSize = 20; // in bytes

	public int[] Intermediate_Hash; // Message Digest (5 words)
	public int Length_Low; // Message length in bits (low order)
	public int Length_High; // Message length in bits (high order)

	public int Message_Block_Index; // Index into message block array
	public byte Message_Block[]; // 512-bit message blocks

	public int Computed; // Is the digest computed?
	/**
	 * Holds the status code that later calls return.
	 */
	public int Corrupted; // Is the message digest corruped?

	public VistaSha1Context() {
		Intermediate_Hash = new int[5];
		Message_Block = new byte[64];
	}
}
