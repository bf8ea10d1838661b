package kz.prilano.vista;

/**
 * Incremental digest over a caller-held VistaSha1Context. Call SHA1Reset, then SHA1Input any
 * number of times, then SHA1Result for 20 bytes. Each call returns one of the status codes below.
 */
public class VistaSHA1 {
	public static final int SHA1HashSize = 20; // Hash Size in Bytes

	public static final int shaSuccess = 0;
	public static final int shaNull = 1;
	public static final int shaInputTooLong = 2;
	public static final int shaStateError = 3;

	/**
	 * Reads exactly SHA1HashSize bytes, so a shorter array throws. A negative byte still prints as
	 * two hex digits, e.g. -1 as "ff".
	 */
	public static void DigestPrint(final byte Message_Digest[]) {
		System.out.print("Digest: ");
		for (int i = 0; i < SHA1HashSize; ++i) {
			System.out.printf("%02x", Message_Digest[i]);
		}
		System.out.println("\n");
	}

	// This function will initialize the SHA1Context in preparation
	// for computing a new SHA1message digest.
	//
	// Parameters:
	//		context: [in/out]
	//			The context to reset.
	//
	//  Returns:
	//		sha s code.
	//
	public int SHA1Reset(VistaSha1Context context) {
		if (null == context) {
			return shaNull;
		}

		context.Length_Low = 0;
		context.Length_High = 0;
		context.Message_Block_Index = 0;

		context.Intermediate_Hash[0] = 0x67452301;
		context.Intermediate_Hash[1] = 0xEFCDAB89;
		context.Intermediate_Hash[2] = 0x98BADCFE;
		context.Intermediate_Hash[3] = 0x10325476;
		context.Intermediate_Hash[4] = 0xC3D2E1F0;

		context.Computed = 0;
		context.Corrupted = 0;

		return shaSuccess;
	}

	//	This function accepts an array of octets as the next portion of the message.
	//
	// Parameters:
	//		context: [in/out]
	//			The SHA1 = context to update.
	//		message_array: [in]
	//			An array of characters representing the next portion of the message.
	//		length: [in]
	//			The length of the message_array.
	//
	//	  Returns:
	//			sha s code.
	//
	public int SHA1Input(VistaSha1Context context, byte message_array[], int length) {
		// An empty input returns success before the null checks, so a null context with length 0
		// is not reported.
		if (0 == length) {
			return shaSuccess;
		}

		if (null == context || null == message_array) {
			return shaNull;
		}



		// Input after the digest was read is refused and latches the context as failed. Only
		// SHA1Reset clears that state.
		if (context.Computed != 0) {
			context.Corrupted = shaStateError;
			return shaStateError;
		}

		if (context.Corrupted != 0) {
			return context.Corrupted;
		}

		int idx = 0;
		// length must not exceed message_array.length, since bytes are read from index 0.
		while (length-- > 0 && context.Corrupted == 0) {
			context.Message_Block[context.Message_Block_Index++] = message_array[idx];
			// The bit count grows by 8 per byte. When Length_Low wraps to 0, the carry goes into
			// Length_High, so the pair forms a 64-bit count.
			context.Length_Low += 8;
			if (0 == context.Length_Low) {
				context.Length_High++;
				if (0 == context.Length_High) {
					// Message is too long
					context.Corrupted = 1;
				}
			}

			// A full 64-byte block is compressed at once, and SHA1ProcessMessageBlock sets the
			// index back to 0.
			if (64 == context.Message_Block_Index) {
				SHA1ProcessMessageBlock(context);
			}
			idx++;
		}

		return shaSuccess;
	}

	//	This helper function will process the next 512 bits of the
	//	message stored in the Message_Block array.
	//
	// Parameters:
	//	context: [in/out]
	//		The SHA1 context to update
	//
	// Notes:
	//	Many of the variable names in the SHA1Context, especially
	//	the single character names, were used because those were
	//	the names used in the publication.
	//
	//
	public void SHA1ProcessMessageBlock(VistaSha1Context context) {
		final int K[] = {0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC, 0xCA62C1D6};
		int W[] = new int[80];
		int t;
		int temp;
		int A, B, C, D, E;

		// Initialize the first 16 words in the array W

		for (t = 0; t < 16; ++t) {
			// Words are built big-endian. The masks drop the sign extension of Java bytes: byte -1
			// shifted by 16 gives 0xFFFF0000, and the mask keeps 0x00FF0000.
			W[t] = (context.Message_Block[t * 4] << 24) & (0xff << 24);
			W[t] |= (context.Message_Block[t * 4 + 1] << 16) & (0xff << 16);
			W[t] |= (context.Message_Block[t * 4 + 2] << 8) & (0xff << 8);
			W[t] |= (context.Message_Block[t * 4 + 3]) & (0xff);
		}

		// Expands the 16 block words to the 80 used by the rounds.
		for (t = 16; t < 80; ++t) {
			W[t] = SHA1CircularShift(1, W[t - 3] ^ W[t - 8] ^ W[t - 14]
					^ W[t - 16]);
		}

		A = context.Intermediate_Hash[0];
		B = context.Intermediate_Hash[1];
		C = context.Intermediate_Hash[2];
		D = context.Intermediate_Hash[3];
		E = context.Intermediate_Hash[4];

		for (t = 0; t < 20; ++t) {
			// int additions wrap modulo 2^32, which the rounds rely on, so no masking is needed.
			temp = SHA1CircularShift(5, A) + ((B & C) | ((~B) & D)) + E + W[t]
					+ K[0];
			E = D;
			D = C;
			C = SHA1CircularShift(30, B);

			B = A;
			A = temp;
		}

		for (t = 20; t < 40; ++t) {
			temp = SHA1CircularShift(5, A) + (B ^ C ^ D) + E + W[t] + K[1];
			E = D;
			D = C;
			C = SHA1CircularShift(30, B);
			B = A;
			A = temp;
		}

		for (t = 40; t < 60; ++t) {
			temp = SHA1CircularShift(5, A) + ((B & C) | (B & D) | (C & D)) + E
					+ W[t] + K[2];
			E = D;
			D = C;
			C = SHA1CircularShift(30, B);
			B = A;
			A = temp;
		}

		for (t = 60; t < 80; ++t) {
			temp = SHA1CircularShift(5, A) + (B ^ C ^ D) + E + W[t] + K[3];
			E = D;
			D = C;
			C = SHA1CircularShift(30, B);
			B = A;
			A = temp;
		}

		context.Intermediate_Hash[0] += A;
		context.Intermediate_Hash[1] += B;
		context.Intermediate_Hash[2] += C;
		context.Intermediate_Hash[3] += D;
		context.Intermediate_Hash[4] += E;

		// Callers depend on this reset: SHA1Input starts the next block at 0, and SHA1PadMessage
		// fills a second block from 0.
		context.Message_Block_Index = 0;
	}

	//	Circular left shift of a 32-bit word
	public static int SHA1CircularShift(int bits, int word) {
		// >>> shifts in zeros, so the bits rotated in from the top are not sign-filled.
		return (((word) << (bits)) | ((word) >>> (32 - (bits))));
	}

	//	This function will return the 160-bit message digest into the
	//	Message_Digest array  provided by the caller.
	//	NOTE: The first octet of hash is stored in the 0th element,
	//	the last octet of hash in the 19th element.
	//
	// Parameters:
	//	context: [in/out]
	//		The context to use to calculate the SHA-1 hash.
	//	Message_Digest: [out]
	//		Where the digest is returned.
	//
	//  Returns:
	//		sha s code.
	//
	public int SHA1Result(VistaSha1Context context, byte Message_Digest[]) {
		int i;

		if (null == context || null == Message_Digest) {
			return shaNull;
		}

		// Once corrupted, the stored status is returned and Message_Digest is left unchanged.
		if (context.Corrupted != 0) {
			return context.Corrupted;
		}

		// Padding runs only once. Later calls return the same digest from Intermediate_Hash, and
		// SHA1Input is rejected until a reset.
		if (0 == context.Computed) {
			SHA1PadMessage(context);
			for (i = 0; i < 64; ++i) {
				// message may be sensitive, clear it out
				context.Message_Block[i] = 0;
			}
			// and clear length
			context.Length_Low = 0;
			context.Length_High = 0;
			context.Computed = 1;

		}

		// Message_Digest must hold at least SHA1HashSize bytes.
		for (i = 0; i < SHA1HashSize; ++i) {
			// Byte i comes from word i/4, most significant byte first: i=5 takes word 1 shifted
			// right by 16.
			Message_Digest[i] = (byte) ( context.Intermediate_Hash[i >>> 2] >>> (8 * (3 - (i & 0x03)))) ;
		}

		return shaSuccess;
	}

	//	This helper function will pad a message according to SHA-1
	//	Message Padding requirements.
	//
	// Parameters:
	//	context: [in/out]
	//	The context to pad.
	//
	//	Notes:
	//	 This is the last step before the message digest is calculated
	//	 from the extended message using the SHA-1 algorithm.
	//	 The padding consists of the following: "1" bit followed by zeros
	//	 until the last 64 bits of the last message block are reached.
	//	 In the last 64 bits the length of the message in bits.
	//
	//	 Overall Pad:
	//	 Octet Number  0         1                 55         56         63
	//	 Contents     0x80 ... 0x00   0x00 ...0x00 <-  msg len  ->
	//
	public void SHA1PadMessage(VistaSha1Context context) {
		//	Check to see if the current message block is too small to hold
		//	the intial padding bits and length.  If so, we will pad the
		//	block, process it, and then continue padding into a second block.
		//
		if (context.Message_Block_Index > 55) {
			// Bytes 56..63 hold the length, so from index 56 on a second block is needed. At index
			// 60: 0x80 at 60, zeros at 61..63, compress, then zeros at 0..55. Index 64 never
			// reaches here because SHA1Input compresses full blocks.
			context.Message_Block[context.Message_Block_Index++] = (byte) 0x80;
			while (context.Message_Block_Index < 64) {
				context.Message_Block[context.Message_Block_Index++] = 0;
			}

			SHA1ProcessMessageBlock(context);

			// The index is 0 here because SHA1ProcessMessageBlock reset it.
			while (context.Message_Block_Index < 56) {
				context.Message_Block[context.Message_Block_Index++] = 0;
			}
		} else {
			// At index 55 the marker takes byte 55 and no zeros follow.
			context.Message_Block[context.Message_Block_Index++] = (byte) 0x80;
			while (context.Message_Block_Index < 56) {
				context.Message_Block[context.Message_Block_Index++] = 0;
			}
		}

		//	Store the message length as the last 8 octets
		context.Message_Block[56] = (byte) ( ( context.Length_High >>> 24) & 0xff);
		// The bit count is stored big-endian, Length_High first. A 3-byte message gives 0x18 in
		// byte 63 and zeros in bytes 56..62.
		context.Message_Block[57] = (byte) ( ( context.Length_High >>> 16) & 0xff);
		context.Message_Block[58] = (byte) ( ( context.Length_High >>> 8) & 0xff);
		context.Message_Block[59] = (byte) ( ( context.Length_High) & 0xff);
		context.Message_Block[60] = (byte) ( ( context.Length_Low >>> 24) & 0xff);
		context.Message_Block[61] = (byte) ( ( context.Length_Low >>> 16) & 0xff);
		context.Message_Block[62] = (byte) ( ( context.Length_Low >>> 8) & 0xff);
		context.Message_Block[63] = (byte) ( ( context.Length_Low) & 0xff);

		SHA1ProcessMessageBlock(context);
	}

}
