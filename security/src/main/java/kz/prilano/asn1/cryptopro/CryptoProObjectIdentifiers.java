package kz.prilano.asn1.cryptopro;

import kz.prilano.asn1.DERObjectIdentifier;

/**
 * BouncyCastle's CryptoPro identifiers (inherited from BCCryptoProObjectIdentifiers, BC's own
 * interface under a new name) together with the TC26 identifiers of GOST R 34.10-2012 and
 * GOST R 34.11-2012, which BouncyCastle 1.45 does not know.
 */
public interface CryptoProObjectIdentifiers extends BCCryptoProObjectIdentifiers {

	/** TC26 arc of the 2012 algorithms */
	public static final String TC26_id = "1.2.643.7.1.1";

	/** GOST R 34.10-2012, 256-bit public key */
	public static final DERObjectIdentifier gostR3410_12_256 = new DERObjectIdentifier(TC26_id + ".1.1");

	/** GOST R 34.10-2012, 512-bit public key */
	public static final DERObjectIdentifier gostR3410_12_512 = new DERObjectIdentifier(TC26_id + ".1.2");

	/** GOST R 34.11-2012 digest, 512 bits */
	public static final DERObjectIdentifier gost_R3411_12_512 = new DERObjectIdentifier(TC26_id + ".2.3");

	/** signature GOST R 34.10-2012 (256-bit key) with GOST R 34.11-2012 (256-bit digest) */
	public static final DERObjectIdentifier gost_R3411_12_256_R3410 = new DERObjectIdentifier(TC26_id + ".3.2");

	/** signature GOST R 34.10-2012 (512-bit key) with GOST R 34.11-2012 (512-bit digest) */
	public static final DERObjectIdentifier gost_R3411_12_512_R3410 = new DERObjectIdentifier(TC26_id + ".3.3");
}
