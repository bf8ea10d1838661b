/*
 * Builds secret-management requests through TumarCspFunctions, dispatching on an operation code
 * (ADD, MOD, GET, DEL) taken from the params map. ADD, MOD and the user-side DEL share one
 * sequence: the body is encrypted under a freshly generated session key whose algorithm follows
 * the server certificate's key, that key is exported for the server, and the blob is attached to a
 * request key object (handleKey2) that is exported as the request. GET and the admin-side DEL
 * attach the body unencrypted. Every path stores its result in the inherited request field and
 * leaves handleKey1 and handleKey2 open; any local handleKey3 is destroyed in a finally block.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class SecretRequest extends CmpRequest{

	/**
	 * Operation codes read from the params key operationType; any value outside 0 to 3 is rejected
	 * by create.
	 */
	public static final int ADD = 0;
	public static final int MOD = 1;
	public static final int GET = 2;
	public static final int DEL = 3;
	
	@Override
	protected byte[] create(Map params){
		byte[] body = (byte[]) params.get("body");
		// All parameters are validated before dispatch, so bad input touches no provider handle;
		// body may be empty but not null.
		if( body == null )
			throw new NullPointerException("parameter body is required");

		String secretOperationOid = (String) params.get("secretOperationOid");
		if(secretOperationOid == null || secretOperationOid.trim().length() == 0)
			throw new NullPointerException("parameter secretOperationOid is required");

		Integer operationType = (Integer) params.get("operationType");
		if(operationType == null)
			throw new IllegalArgumentException("Operation type must not be null");

		// Unboxing the Integer cannot throw here because null was rejected above.
		switch(operationType){
		case ADD: return addSecretRequest(body, secretOperationOid);
		case MOD: return modSecretRequest(body, secretOperationOid);
		case GET:
			// For the one fixed OID, GET is refused, and DEL takes the user path, which encrypts
			// the body, instead of the admin path.
			if(secretOperationOid.equals("1.3.6.1.5.5.7.4.12"))
				throw new IllegalArgumentException("User cannot get own secret");

			return getSecretRequest(body, secretOperationOid);
		case DEL:
			if(secretOperationOid.equals("1.3.6.1.5.5.7.4.12"))
				return delSecretRequestUser(body, secretOperationOid);
			else
				return delSecretRequestAdmin(body, secretOperationOid);
		default:
			throw new IllegalArgumentException("Unknown operation type: "+operationType);
		}
	}

	/**
	 * ADD encrypts body for the server and wraps it in the request. A non-empty serverCertificate
	 * is required: it is attached as parameter 89 and also imported as handleKey3, which chooses
	 * the session algorithm and receives the exported session key.
	 */
	private byte[] addSecretRequest(byte[] body, String secretOperationOid){
		Number handleKey3 = 0;

		try{
			// handleKey1 first holds the profile key so that its address can be stored as
			// parameter 88; it is destroyed and replaced by the session key further down.
			handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
			handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 90, secretOperationOid.getBytes(), 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);

			if(serverCertificate != null && serverCertificate.length > 0)
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCertificate, 0);
			else
				throw new NullPointerException("Сертификат сервера не может быть null");

			handleKey3 = TumarCspFunctions.cpImportKey(handleProv, serverCertificate, serverCertificate.length, 0, 0);
			// The integer decoded from parameter 7 of the server key is masked to its low 9 bits
			// and compared with 0x50. For example, 0x150 stays 0x150, which passes, so 26115 is
			// chosen; 0x240 masks to 0x040, which fails, so 26144 is chosen.
			byte[] algId = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey3, 7, 0);
			int algIdInt = UtilCM.byteToInt(algId, 0, 1);
			if((algIdInt & 0x1ff) >= 0x50)
				algIdInt = 26115;
			else
				algIdInt = 26144;

			// The profile key is released before handleKey1 is reused, because its address has
			// already been copied into handleKey2.
			if(handleKey1.longValue() != 0)
				TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
			// The session key is generated with flag 1, and parameters 4 and 3 are each set to 1
			// before encryption; the braces let dw be declared twice.
			handleKey1 = TumarCspFunctions.cpGenKey(handleProv, algIdInt, 1);
			{
				int dw = 1;
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 4, UtilCM.intToByte(dw, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			}

			{
				int dw = 1;
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 3, UtilCM.intToByte(dw, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			}

			// cpEncrypt gets body.length as both the data length and the buffer size. The
			// ciphertext length goes into parameter 110 and the ciphertext itself into parameter
			// 111.
			byte[] encryptedData = TumarCspFunctions.cpEncrypt(handleProv, handleKey1, 0, 1, 0, body, body.length, body.length);

			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 110, UtilCM.intToByte(encryptedData.length, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 111, encryptedData, 0);

			// The export is sized first and then performed with the same type 80 and flag
			// 33554432, so the buffer matches. The blob, wrapped for the server key handleKey3,
			// becomes parameter 91 of the request key.
			int sz = TumarCspFunctions.cpExportKeyDataSize(handleProv, handleKey1, handleKey3, 80, 33554432);
			byte[] data = TumarCspFunctions.cpExportKeyDataEx(handleProv, handleKey1, handleKey3, 80, 33554432, sz);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 91, data, 0);

			// The request exports handleKey2 under type 57 against the session key.
			request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, 57, 0);
			return request;
		}finally{
			// handleKey3 starts at 0, so an early failure such as the missing-certificate
			// exception skips the destroy.
			if(handleKey3.longValue() != 0)
				TumarCspFunctions.cpDestroyKey(handleProv, handleKey3);
		}
	}

	/**
	 * MOD runs the same steps with the same parameters as addSecretRequest; only the caller's OID
	 * in parameter 90 sets the two requests apart.
	 */
	private byte[] modSecretRequest(byte[] body, String secretOperationOid){
		Number handleKey3 = 0;

		try{
			handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);

			handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 90, secretOperationOid.getBytes(), 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);

			if(serverCertificate != null && serverCertificate.length > 0)
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCertificate, 0);
			else
				throw new NullPointerException("Сертификат сервера не может быть null");

			handleKey3 = TumarCspFunctions.cpImportKey(handleProv, serverCertificate, serverCertificate.length, 0, 0);

			byte[] algId = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey3, 7, 0);
			int algIdInt = UtilCM.byteToInt(algId, 0, 1);
			if((algIdInt & 0x1ff) >= 0x50)
				algIdInt = 26115;
			else
				algIdInt = 26144;

			if(handleKey1.longValue() != 0)
				TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);

			handleKey1 = TumarCspFunctions.cpGenKey(handleProv, algIdInt, 1);
			{
				int dw = 1;
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 4, UtilCM.intToByte(dw, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			}

			{
				int dw = 1;
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 3, UtilCM.intToByte(dw, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			}

			byte[] encryptedData = TumarCspFunctions.cpEncrypt(handleProv, handleKey1, 0, 1, 0, body, body.length, body.length);

			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 110, UtilCM.intToByte(encryptedData.length, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 111, encryptedData, 0);

			int sz = TumarCspFunctions.cpExportKeyDataSize(handleProv, handleKey1, handleKey3, 80, 33554432);
			byte[] data = TumarCspFunctions.cpExportKeyDataEx(handleProv, handleKey1, handleKey3, 80, 33554432, sz);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 91, data, 0);

			request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, 57, 0);

			return request;
		}finally{
			if(handleKey3.longValue() != 0)
				TumarCspFunctions.cpDestroyKey(handleProv, handleKey3);
		}
	}

	/**
	 * GET places the body unencrypted in parameter 91, and here the server certificate is
	 * optional. The client certificate, read from parameter 26 of user key spec 1, is copied into
	 * parameter 26 of the request key.
	 */
	private byte[] getSecretRequest(byte[] body, String secretOperationOid){
		Number handleKey3 = 0;

		try{
			handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);

			handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 90, secretOperationOid.getBytes(), 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 91, body, 0);

			if(serverCertificate != null && serverCertificate.length > 0)
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCertificate, 0);

			// In this method handleKey3 is a user key rather than an imported certificate, and it
			// is still destroyed in the finally block.
			handleKey3 = TumarCspFunctions.cpGetUserKey(handleProv, 1);
			byte[] clientExchCert = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey3, 26, 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 26, clientExchCert, 0);

			// Unlike ADD, the export uses the profile key itself, which stays open in handleKey1.
			request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, 57, 0);

			return request;
		}finally{
			if(handleKey3.longValue() != 0)
				TumarCspFunctions.cpDestroyKey(handleProv, handleKey3);
		}
	}

	/**
	 * DEL for the fixed user OID follows the same encrypted-body sequence as addSecretRequest, so
	 * serverCertificate is mandatory.
	 */
	private byte[] delSecretRequestUser(byte[] body, String secretOperationOid){
		Number handleKey3 = 0;

		try{
			handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
			handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 90, secretOperationOid.getBytes(), 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);

			if(serverCertificate != null && serverCertificate.length > 0)
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCertificate, 0);
			else
				throw new NullPointerException("Сертификат сервера не может быть null");

			handleKey3 = TumarCspFunctions.cpImportKey(handleProv, serverCertificate, serverCertificate.length, 0, 0);
			byte[] algId = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey3, 7, 0);
			int algIdInt = UtilCM.byteToInt(algId, 0, 1);
			if((algIdInt & 0x1ff) >= 0x50)
				algIdInt = 26115;
			else
				algIdInt = 26144;

			if(handleKey1.longValue() != 0)
				TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);

			handleKey1 = TumarCspFunctions.cpGenKey(handleProv, algIdInt, 1);
			{
				int dw = 1;
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 4, UtilCM.intToByte(dw, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			}

			{
				int dw = 1;
				TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 3, UtilCM.intToByte(dw, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			}

			byte[] encryptedData = TumarCspFunctions.cpEncrypt(handleProv, handleKey1, 0, 1, 0, body, body.length, body.length);

			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 110, UtilCM.intToByte(encryptedData.length, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 111, encryptedData, 0);

			int sz = TumarCspFunctions.cpExportKeyDataSize(handleProv, handleKey1, handleKey3, 80, 33554432);
			byte[] data = TumarCspFunctions.cpExportKeyDataEx(handleProv, handleKey1, handleKey3, 80, 33554432, sz);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 91, data, 0);

			request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, 57, 0);
			return request;
		}finally{
			if(handleKey3.longValue() != 0)
				TumarCspFunctions.cpDestroyKey(handleProv, handleKey3);
		}
	}

	/**
	 * DEL for any other OID attaches the body unencrypted as parameter 91, treats the server
	 * certificate as optional and creates no temporary key, so it needs no finally block.
	 */
	private byte[] delSecretRequestAdmin(byte[] body, String secretOperationOid){
		handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);

		handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 0);
		TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 90, secretOperationOid.getBytes(), 0);
		TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);
		TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 91, body, 0);

		if(serverCertificate != null && serverCertificate.length > 0)
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCertificate, 0);

		request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, 57, 0);
		return request;
	}
}
