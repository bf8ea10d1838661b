/*
 * Holds the OID constants under the 1.2.398 root as one tree, each built by appending a dotted
 * suffix to the string form of KZ_id. Each constant's suffix extends its parent's: basic
 * cryptography at .3.10, algorithms at .3.10.1, then signature (.1), encryption (.2) and hashing
 * (.3) below that. The 2015 signature key sizes sit at .3.10.1.1.2.1 and .2.2, and their
 * signatures under .3.10.1.1.2.3. Code reads the constants as static fields or inherits them by
 * implementing the interface; the interface has no methods.
 */
package kz.prilano.asn1.cryptopro;

import kz.prilano.asn1.DERObjectIdentifier;

/**
 * The fields are initialized in textual order, so KZ_id must stay declared before every constant
 * that concatenates it; moving it lower makes those initializers illegal forward references that
 * do not compile. Adding a new identifier means picking a suffix not already used here, since two
 * constants with the same suffix would name the same OID.
 */
public interface KZObjectIndentifiers {

   
	/**
	 * Public Cryptographic Algorithms:
	 */
	public static final DERObjectIdentifier KZ_id = new DERObjectIdentifier("1.2.398");

	/**
	 * BasicCryptography
	 */
	public static final DERObjectIdentifier BASIC_CRYPTOGRAPHY = new DERObjectIdentifier(KZ_id + ".3.10");

	/**
	 * Algorithms
	 */
	public static final DERObjectIdentifier ALGORITHMS = new DERObjectIdentifier(KZ_id + ".3.10.1");

	/**
	 * Signature
	 */
	public static final DERObjectIdentifier SIGNATURE = new DERObjectIdentifier(KZ_id + ".3.10.1.1");

	/**
	 * ГОСТ 34.310-95
	 */
	public static final DERObjectIdentifier GOST_34_310 = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1");

	/**
	 * Параметры ключа алгоритма
	 */
	public static final DERObjectIdentifier GOST_34_310_KEY = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.1");

	/**
	 * A
	 */
	public static final DERObjectIdentifier GOST_34_310_KEY_A = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.1.1");

	/**
	 * B
	 */
	public static final DERObjectIdentifier GOST_34_310_KEY_B = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.1.2");

	/**
	 * C
	 */
	public static final DERObjectIdentifier GOST_34_310_KEY_C = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.1.3");

	/**
	 * D
	 */
	public static final DERObjectIdentifier GOST_34_310_KEY_D = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.1.4");

	/**
	 * Параметры сигнатуры алгоритма
	 */
	public static final DERObjectIdentifier GOST_34_310_SIGNATURE = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.2");

	/**
	 * 0
	 */
	public static final DERObjectIdentifier GOST_34_310_SIGNATURE_0 = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.2.1");

	/**
	 * 1
	 */
	public static final DERObjectIdentifier GOST_34_310_SIGNATURE_1 = new DERObjectIdentifier(KZ_id + ".3.10.1.1.1.2.2");

	/**
	 * ГОСТ 34.10-2015, ключ 256 бит (наборы параметров ниже этой дуги, A = .1)
	 */
	public static final DERObjectIdentifier GOSTR_34_10_2015_KEY256 = new DERObjectIdentifier(KZ_id + ".3.10.1.1.2.1");

	/**
	 * ГОСТ 34.10-2015, ключ 512 бит (наборы параметров ниже этой дуги, A = .1)
	 */
	public static final DERObjectIdentifier GOSTR_34_10_2015_KEY512 = new DERObjectIdentifier(KZ_id + ".3.10.1.1.2.2");

	/**
	 * ГОСТ 34.10-2015, подпись с ключом 256 бит
	 */
	public static final DERObjectIdentifier GOSTR_34_10_2015_SIGNATURE_256 = new DERObjectIdentifier(KZ_id + ".3.10.1.1.2.3.1");

	/**
	 * ГОСТ 34.10-2015, подпись с ключом 512 бит
	 */
	public static final DERObjectIdentifier GOSTR_34_10_2015_SIGNATURE_512 = new DERObjectIdentifier(KZ_id + ".3.10.1.1.2.3.2");

	/**
	 * Алгоритмы шифрования
	 */
	public static final DERObjectIdentifier ENCRYPTION = new DERObjectIdentifier(KZ_id + ".3.10.1.2");

	/**
	 * ГОСТ 28147-89
	 */
	public static final DERObjectIdentifier GOST_28147_89 = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1");

	/**
	 * Параметры зашифрования
	 */
	public static final DERObjectIdentifier GOST_28147_89_PARAMETERS = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.1");

	/**
	 * Тестовый набор параметров
	 */
	public static final DERObjectIdentifier GOST_28147_89_TEST = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.1.0");

	/**
	 * A
	 */
	public static final DERObjectIdentifier GOST_28147_89_A = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.1.1");

	/**
	 * B
	 */
	public static final DERObjectIdentifier GOST_28147_89_B = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.1.2");
	
	/**
	 * C
	 */
	public static final DERObjectIdentifier GOST_28147_89_C = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.1.3");

	/**
	 * D
	 */
	public static final DERObjectIdentifier GOST_28147_89_D = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.1.4");

	/**
	 * Примеры ключей
	 */
	public static final DERObjectIdentifier GOST_28147_89_KEY = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.2");

	/**
	 * Ключ из 28147-89
	 */
	public static final DERObjectIdentifier GOST_28147_89_KEY_28147_89 = new DERObjectIdentifier(KZ_id + ".3.10.1.2.1.2.1");

	/**
	 * Алгоритмы хеширования
	 */
	public static final DERObjectIdentifier HASH = new DERObjectIdentifier(KZ_id + ".3.10.1.3");

	/**
	 * ГОСТ 34.11-95
	 */
	public static final DERObjectIdentifier GOST_34_11_95 = new DERObjectIdentifier(KZ_id + ".3.10.1.3.1");

	/**
	 * ГОСТ 34.11-95, параметры хеширования
	 */
	public static final DERObjectIdentifier GOST_34_11_95_PARAMETERS = new DERObjectIdentifier(KZ_id + ".3.10.1.3.1.1");

	/**
	 * ГОСТ 34.11-95, тест
	 */
	public static final DERObjectIdentifier GOST_34_11_95_TEST = new DERObjectIdentifier(KZ_id + ".3.10.1.3.1.1.0");

	/**
	 * ГОСТ 34.11-95, параметры hash
	 */
	public static final DERObjectIdentifier GOST_34_11_95_1 = new DERObjectIdentifier(KZ_id + ".3.10.1.3.1.1.1");

	/**
	 * ГОСТ 34.11-2015, хеш 256 бит
	 */
	public static final DERObjectIdentifier GOST_34_11_2015_256 = new DERObjectIdentifier(KZ_id + ".3.10.1.3.2.1");

	/**
	 * ГОСТ 34.11-2015, хеш 512 бит
	 */
	public static final DERObjectIdentifier GOST_34_11_2015_512 = new DERObjectIdentifier(KZ_id + ".3.10.1.3.2.2");
}
