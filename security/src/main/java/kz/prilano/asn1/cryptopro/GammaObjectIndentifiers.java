package kz.prilano.asn1.cryptopro;

import kz.prilano.asn1.DERObjectIdentifier;

/**
 * This interface includes all ASN-objects, that are used in the project "TumarCSP".
 * These objects are PRIVATE and are not used in RFC!  
 */
public interface GammaObjectIndentifiers {

	/**GOST private id number*/
	public static final String GOST_id = "1.3.6.1.4.1.6801";
	
	/**Tumar OID */
	public static final DERObjectIdentifier tumar = new DERObjectIdentifier(GOST_id + ".1.1.1");
	
	/**Messade digest algorithm gost  34.11 */
	public static final DERObjectIdentifier gost34311 = 
		new DERObjectIdentifier(GOST_id + ".1.2.1");
	
	/**Messade digest algorithm GOST Р 34.11-94*/
	public static final DERObjectIdentifier gostR3411 = 
		new DERObjectIdentifier(GOST_id + ".1.2.1");
	
	/**GOST ellyptic curve*/
	public static final DERObjectIdentifier gost34310 = 
        new DERObjectIdentifier(GOST_id + ".1.2.2");

	/**GOST 34.10-2012 signature with a 512-bit key*/
	public static final DERObjectIdentifier gost3410_2012_512 = 
        new DERObjectIdentifier(GOST_id + ".1.2.5");
	
	 /**
	 * Gamma - A  
	 */
	public static final DERObjectIdentifier gost34310_GammaTech_A =
		new DERObjectIdentifier(GOST_id + ".1.5.8");
	
	 /**
	 * Gamma - A Ext 
	 */
	public static final DERObjectIdentifier gost34310_GammaTech_A_EX =
		new DERObjectIdentifier(GOST_id + ".1.8.8");
	
	/**
	 * Gamma - B 
	 */
	public static final DERObjectIdentifier gost34310_GammaTech_B =
		new DERObjectIdentifier(GOST_id + ".1.5.14");
	
	/**GOST 28147 encryption algorithm*/
	public static final DERObjectIdentifier gost28147 =
        new DERObjectIdentifier(GOST_id + ".1.2.4");
	
	/**Tumar Diffie-Hellman id*/
	public static final DERObjectIdentifier tumardh =
        new DERObjectIdentifier(GOST_id + ".1.4.4");
}
