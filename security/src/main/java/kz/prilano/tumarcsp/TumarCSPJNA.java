/*
 * Declares, as a JNA Library interface, the native provider entry points that the wrapper calls,
 * with JNA binding each method to the exported function of the same name. Handles passed in are
 * Pointers, while handles and lengths coming back are written into byte arrays that serve as
 * output buffers. Each call reports success only as a boolean. Overloads accept either a byte
 * array or a JNA Structure for parameter data, and either a byte array or a Pointer for the
 * public-key handle.
 */
package kz.prilano.tumarcsp;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

public interface TumarCSPJNA extends Library {
	/**
	 * The new context handle is written into phProv as raw bytes and must be converted before it
	 * can be passed back as a Pointer.
	 */
	boolean CPAcquireContext(byte[] phProv, String pszContainer, int dwFlags, Pointer pReserved);
	boolean CPReleaseContext(Pointer hProv, int dwFlags);
	boolean CPGetProvParam(Pointer hProv, int dwParam, byte[] pbData, byte[] pdwDataLen, int dwFlags);
	boolean CPGetProvParam(Pointer hProv, int dwParam, Structure pbData, byte[] pdwDataLen, int dwFlags);
	/**
	 * The Pointer overload lets a caller pass a null public-key handle, which JNA sends as NULL.
	 */
	boolean CPImportKey(Pointer hProv, byte[] pbKeyBlob, int dwBlobLength, byte[] hPubKey, int dwFlags,
			byte[] phKey);
	boolean CPImportKey(Pointer hProv, byte[] pbKeyBlob, int dwBlobLength, Pointer hPubKey, int dwFlags,
			byte[] phKey);
	boolean CPDestroyKey(Pointer hProv, Pointer hKey);
	boolean CPGenKey(Pointer hProv, int Algid, int dwFlags, byte[] phKey);
	boolean CPExportKey(Pointer hProv, Pointer hKey, byte[] hPubKey, int dwBlobType, int dwFlags, byte[] pbData, byte[] pdwDataLen);
	boolean CPExportKey(Pointer hProv, Pointer hKey, Pointer hPubKey, int dwBlobType, int dwFlags, byte[] pbData, byte[] pdwDataLen);
	boolean CPDecrypt(Pointer hProv, Pointer hKey, Pointer hHash, boolean fFinal, int dwFlags, byte[] pbDataIn, byte[] dwDataLen);
	/**
	 * dwBufLen gives the capacity of pbDataIn, separate from the data length held in pdwDataLen,
	 * so the buffer can be sized larger than the input.
	 */
	boolean CPEncrypt(Pointer hProv, Pointer hKey, Pointer hHash, boolean Final, int dwFlags,
			byte[] pbDataIn, byte[] pdwDataLen, int dwBufLen);
	boolean CPGenRandom(Pointer hProv, int dwLen, byte[] pbBuffer);
	boolean CPSetProvParam(Pointer hProv, int dwParam, Structure pbData, int dwFlags);
	boolean CPSetProvParam(Pointer hProv, int dwParam, byte[] pbData, int dwFlags);
	boolean CPSetKeyParam(Pointer hProv, Pointer hKey,int dwParam, byte[] pbData, int dwFlags);
	boolean CPGetKeyParam(Pointer hProv, Pointer hKey, int dwParam, byte[] pbData,
			byte[] dwDataLen, int dwFlags);
	boolean CPGetUserKey(Pointer hProv, int dwKeySpec, byte[] phCertKey);
	boolean CPCreateHash(Pointer hProv, int Algid, Pointer hKey, int dwFlags, byte[] phHash);
	boolean CPDestroyHash(Pointer hProv, Pointer hHash);
	boolean CPGetHashParam(Pointer hProv, Pointer hHash, int dwParam, byte[] pbData, 
			byte[] pdwDataLen, int dwFlags);
	boolean CPHashData(Pointer hProv, Pointer hHash, byte[] pbData, int dwDataLen,
			int dwFlags);
	boolean CPSignHash(Pointer hProv, Pointer hHash, int dwKeySpec, byte[] szDescription,
			int dwFlags, byte[] pbSignature, byte[] pdwSigLen);
	boolean CPVerifySignature(Pointer hProv, Pointer hHash, byte[] pbSignature,
			int dwSigLen, Pointer hPubKey, byte[] szDescription, int dwFlags);
	boolean CPDeriveKey(Pointer hProv, int Algid, Pointer hBaseData, int dwFlags, byte[] phKey);
	boolean CPDuplicateKey(Pointer hProv, Pointer hKey, Pointer pdwReserved, int dwFlags, byte[] phNewKey);
	boolean CPDuplicateHash(Pointer hProv, Pointer hHash, Pointer pdwReserved, int dwFlags, byte[] phNewHash);
	boolean CPHashSessionKey(Pointer hProv, Pointer hHash, Pointer hKey, int dwFlags);
	boolean CPSetHashParam(Pointer hProv, Pointer hHash, int dwParam, byte[] pbData, int dwFlags);
}
