/*
 * Builds a revocation request through TumarCspFunctions. It picks the key being revoked, generates
 * a key object of type 41050, fills that object with the reason, identity data and optional server
 * certificate, and exports it against the revoked key. The result is returned and also stored in
 * the inherited request field. The temporary handle for the revoked key is destroyed on every exit
 * path, while handleKey2 stays open in its inherited field.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class RevocationRequest extends CmpRequest{

	@Override
	protected byte[] create(Map params){
		Number hRevKey = 0;

		try{
			Integer reason = (Integer) params.get("reason");
			// A missing reason falls back to 10, and a non-Integer value fails the cast with
			// ClassCastException.
			if(reason == null) reason = 10;

			byte[] userCertificate = (byte[]) params.get("userCertificate");
			String uid =  (String)params.get("uid");
			// uid and userPassword are required only when a certificate is supplied, and
			// whitespace-only values count as missing.
			if(userCertificate != null && (uid == null || uid.trim().length() == 0))
				throw new NullPointerException("parameter uid is required");

			String userPassword = (String)params.get("userPassword");
			if(userCertificate != null && (userPassword == null || userPassword.trim().length() == 0))
				throw new NullPointerException("parameter userPassword is required");

			// With a certificate, the key is imported from its bytes; otherwise the profile's own
			// user key, selected by profileKeySpec, is used.
			if(userCertificate != null)
				hRevKey = TumarCspFunctions.cpImportKey(handleProv, userCertificate, userCertificate.length, 0, 0);
			else
				hRevKey = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);

			handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 80, UtilCM.intToByte(11, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			// Parameter 80 is fixed at 11 and parameter 95 carries the reason; both are encoded in
			// the byte order given by LibraryWrapper.SUN_CPU_ENDIAN.
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 95, UtilCM.intToByte(reason, LibraryWrapper.SUN_CPU_ENDIAN), 0);

			if(userCertificate != null){
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 84, UtilCM.intToByte(32772, LibraryWrapper.SUN_CPU_ENDIAN), 0);
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 85, UtilCM.intToByte(32811, LibraryWrapper.SUN_CPU_ENDIAN), 0);
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 86, uid.getBytes(), 0);
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 87, DataConverter.stringToByteArray(userPassword), 0);
			}else{
				// Without a certificate, the key is referenced by its handle address instead of by
				// uid and password.
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88, UtilCM.addressToByte(hRevKey, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			}

			if(serverCertificate != null && serverCertificate.length > 0){
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCertificate, 0);
			}

			request = TumarCspFunctions.cpExportKeyData(handleProv, hRevKey, handleKey2, 57, 0);

			return request;
		}finally{
			// hRevKey starts at 0, so a failure before it is assigned skips the destroy.
			if(hRevKey.longValue() != 0)
				TumarCspFunctions.cpDestroyKey(handleProv, hRevKey);
		}
	}
}
