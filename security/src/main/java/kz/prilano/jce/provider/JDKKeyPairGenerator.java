/*
 * Creates key pairs inside Tumar CSP containers through TumarCspFunctions, with a GOST 34.310
 * elliptic-curve generator and an RSA generator. A caller must call setProfName before
 * generateKeyPair. initialize(int) only swaps the algorithm ID. generateKeyPair opens a provider
 * context for the profile and generates a key in it. It wraps the exported public bytes in
 * JCEECPublicKey and returns a JCEECPrivateKey that holds only the profile, the context handle and
 * the key handle.
 */
package kz.prilano.jce.provider;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.asn1.pkcs.PKCSObjectIdentifiers;
import kz.prilano.asn1.x509.SubjectPublicKeyInfo;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.ErrorResolver;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class JDKKeyPairGenerator extends KeyPairGenerator{

	protected JDKKeyPairGenerator(String algorithm) {
		super(algorithm);
	}

	//-------------------------------------------------------------------------------------

	public static class ECGOST34310 extends JDKKeyPairGenerator {
		
		private boolean initialized = false;
		private String profile;
		private String password;
		private int algID = ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg;
		private int blobType = 6;
		private int flags = 0;
		
		public ECGOST34310() {
			super("ECGOST34310");
		}

		public ECGOST34310(String algorithm) {
			super(algorithm);
		}
		
		@Override
		public void initialize(int algorithmID) {
			// Takes a CSP algorithm ID, not a key size, and replaces the default GOST ID. It does
			// not mark the generator initialized, so setProfName is still required.
			this.algID = algorithmID;
		}
		
		/**
		 * The profile name is normalized through ProfileParams, and a null password becomes "".
		 * Setting initialized here is the only way past the check in generateKeyPair.
		 */
		public void setProfName(String profile, String password) {
			this.profile = ProfileParams.getProfileName(profile , true);
			this.password = password == null ? "" : password.trim();
			initialized = true;
		}
		
		/**
		 * Both values go straight to cpExportKeyData. Two flag values also swap the OID and
		 * re-encode the export as SubjectPublicKeyInfo.
		 */
		public void setParameters(int blobType, int flags) {
			this.flags = flags;
			this.blobType = blobType;
		}
		
		@Override
		public KeyPair generateKeyPair() {
			Number hProv = 0;
			// The OID comes from algID and is kept unless flags matches one of the two values
			// handled below.
			String keyOID = (GammaTechProvider.getAlgUtil()).getOID(algID);
			
			if(!initialized)
				throw new CSPException(new ErrorResolver(0), "Key Pair Generator not initialized. Profile not found");
			
			// With an empty password, the profile is opened directly, and any exception leaves
			// hProv at 0. A non-empty password always takes the URL path below.
			if(password.length() == 0) {
				try {
					hProv = TumarCspFunctions.cpAcquireContext(profile, 16777224);
				} catch(Exception ex) {
					hProv = 0;
				}
			}
								
			// no context yet: resolve the profile to a url carrying the password
			if(hProv.longValue() == 0L) {
				hProv = TumarCspFunctions.cpAcquireContext("", -268435456);
				// Overwrites the profile field with the resolved URL, so the returned private key
				// and any later call on this generator use the URL.
				profile = TumarCspFunctions.cpUrlToNewUrl(profile, password, 0, hProv);
				// The temporary context serves only the URL conversion and is released before the
				// real one is opened.
				if(hProv.longValue() != 0L) TumarCspFunctions.cpReleaseContext(hProv, 0);
				hProv = TumarCspFunctions.cpAcquireContext(profile, 16777224);
			}
			
			// hProv and hKey are not released here. Both are handed to the returned
			// JCEECPrivateKey.
			Number hKey = TumarCspFunctions.cpGenKey(hProv, algID, 1);
			TumarCspFunctions.cpSetKeyParam(hProv, hKey, 67, null, 0);
			
			byte[] pubKey = TumarCspFunctions.cpExportKeyData(hProv, hKey, 0, blobType, flags);
			
            // For 4194304 or 67108864, the exported bytes are parsed as a DER SubjectPublicKeyInfo
            // and re-encoded, and the OID becomes the CryptoPro 2001 A or KZ 34.310 A identifier.
            // Other flags keep the raw export. A parse failure surfaces as RuntimeException, and
            // input that is not a sequence fails the cast.
            if (flags == 4194304)  {
            	keyOID = CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A.getId();
            	
                try {
                	SubjectPublicKeyInfo subjectPKInfo = new SubjectPublicKeyInfo((DERSequence) new ASN1InputStream(pubKey).readObject());
                    pubKey = subjectPKInfo.getEncoded();
                } catch (IOException e) {
					throw new RuntimeException(e);
                }
            }
            else if (flags == 67108864) {
				keyOID = KZObjectIndentifiers.GOST_34_310_KEY_A.getId();
				
                try {
                	SubjectPublicKeyInfo subjectPKInfo = new SubjectPublicKeyInfo((DERSequence) new ASN1InputStream(pubKey).readObject());
                    pubKey = subjectPKInfo.getEncoded();
                } catch (IOException e) {
					throw new RuntimeException(e);
                }
            }

			return new KeyPair(
					new JCEECPublicKey(pubKey, keyOID),
					new JCEECPrivateKey(profile, hProv, hKey));
		}
	}
	
	//-------------------------------------------------------------------------------------

	public static class RSA extends JDKKeyPairGenerator {
		
		private boolean initialized = false;
		private String profile;
		private String password;
		/**
		 * Default algorithm ID used when initialize is never called.
		 */
		private int algID = ProviderAlgs.RSA_2048.alg;
		
		public RSA() {
			super("RSA");
		}

		public RSA(String algorithm) {
			super(algorithm);
		}
		
		@Override
		public void initialize(int algorithmID) {
			this.algID = algorithmID;
		}
		
		public void setProfName(String profile, String password) {
			this.profile = ProfileParams.getProfileName(profile , true);
			this.password = password == null ? "" : password.trim();
			initialized = true;
		}
		
		@Override
		public KeyPair generateKeyPair() {
			Number hProv = 0;
			
			if(!initialized)
				throw new CSPException(new ErrorResolver(0), "Key Pair Generator not initialized. Profile not found");
			
			if(password.length() == 0) {
				try {
					hProv = TumarCspFunctions.cpAcquireContext(profile, 16777224);
				} catch(Exception ex) {
					hProv = 0;
				}
			}
				
			// no context yet: resolve the profile to a url carrying the password
			if(hProv.longValue() == 0L) {
				hProv = TumarCspFunctions.cpAcquireContext("", -268435456);
				profile = TumarCspFunctions.cpUrlToNewUrl(profile, password, 0, hProv);
				if(hProv.longValue() != 0L) TumarCspFunctions.cpReleaseContext(hProv, 0);
				hProv = TumarCspFunctions.cpAcquireContext(profile, 16777224);
			}
			
			Number hKey = TumarCspFunctions.cpGenKey(hProv, algID, 1);
			TumarCspFunctions.cpSetKeyParam(hProv, hKey, 67, null, 0);
			
			// The RSA public key is read with cpGetKeyParamData rather than exported as a blob, so
			// blobType and flags play no part here.
			byte[] pubKey = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 15, 0);

			// The OID is always rsaEncryption, whatever algID was chosen, and the RSA key uses the
			// same JCEECPublicKey wrapper.
			return new KeyPair(
					new JCEECPublicKey(pubKey, PKCSObjectIdentifiers.rsaEncryption.getId()),
					new JCEECPrivateKey(profile, hProv, hKey));
		}
	}
}
