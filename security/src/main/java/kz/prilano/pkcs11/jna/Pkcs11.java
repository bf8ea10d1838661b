/*
 * Declares the Cryptoki entry points of a PKCS#11 library for JNA, which binds each method to the
 * native function of the same name. Pkcs11JnaWrapper turns Java values into these argument types,
 * calls the function and turns a failing return code into a Pkcs11Exception that carries the code.
 * C_Initialize comes first. Most later calls work on a session from C_OpenSession. Operations run
 * as init, then a one-part call or update steps, then final; a search ends with
 * C_FindObjectsFinal.
 */
package kz.prilano.pkcs11.jna;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

/**
 * JNA mapping of the Cryptoki functions Pkcs11JnaWrapper uses. CK_ULONG (handles, counts, flags,
 * types) is NativeLong, a CK_ULONG_PTR output is NativeLongByReference, CK_BBOOL is byte and a
 * CK_BYTE_PTR is byte[]. A template (CK_ATTRIBUTE_PTR) is passed as the first element of an array
 * made by Structure.toArray, so JNA hands over the address of the whole contiguous array and reads
 * every element back after the call. Every function returns the CK_RV code.
 */
public interface Pkcs11 extends Library {

    /**
     * A null pInitArgs tells the library that the application will not call it from several
     * threads at the same time.
     */
    NativeLong C_Initialize(CK_C_INITIALIZE_ARGS pInitArgs);

    NativeLong C_Finalize(Pointer pReserved);

    /**
     * Usually called twice: a null pSlotList returns only the slot count in pulCount, then an
     * array of that size is filled. A tokenPresent of 1 (CK_TRUE) keeps only slots that hold a
     * token.
     */
    NativeLong C_GetSlotList(byte tokenPresent, NativeLong[] pSlotList, NativeLongByReference pulCount);

    NativeLong C_GetSlotInfo(NativeLong slotID, CK_SLOT_INFO pInfo);

    NativeLong C_GetTokenInfo(NativeLong slotID, CK_TOKEN_INFO pInfo);

    NativeLong C_InitToken(NativeLong slotID, byte[] pPin, NativeLong ulPinLen, byte[] pLabel);

    NativeLong C_InitPIN(NativeLong hSession, byte[] pPin, NativeLong ulPinLen);

    NativeLong C_SetPIN(NativeLong hSession, byte[] pOldPin, NativeLong ulOldLen, byte[] pNewPin,
                        NativeLong ulNewLen);

    /**
     * flags must include CKF_SERIAL_SESSION (4); PKCS11Utils.connect passes 6, which adds
     * CKF_RW_SESSION. With a null Notify the library makes no callbacks.
     */
    NativeLong C_OpenSession(NativeLong slotID, NativeLong flags, Pointer pApplication, Pointer Notify,
                             NativeLongByReference phSession);

    NativeLong C_CloseSession(NativeLong hSession);

    /**
     * The PIN is passed as bytes with an explicit length and no terminating NUL; userType 1 is
     * CKU_USER.
     */
    NativeLong C_Login(NativeLong hSession, NativeLong userType, byte[] pPin, NativeLong ulPinLen);

    NativeLong C_Logout(NativeLong hSession);

    NativeLong C_CreateObject(NativeLong hSession, CK_ATTRIBUTE pTemplate, NativeLong ulCount,
                              NativeLongByReference phObject);

    NativeLong C_DestroyObject(NativeLong hSession, NativeLong hObject);

    /**
     * An entry with no value buffer gets only its length back in ulValueLen; a second call with a
     * buffer of that size reads the value.
     */
    NativeLong C_GetAttributeValue(NativeLong hSession, NativeLong hObject, CK_ATTRIBUTE pTemplate,
                                   NativeLong ulCount);

    NativeLong C_SetAttributeValue(NativeLong hSession, NativeLong hObject, CK_ATTRIBUTE pTemplate,
                                   NativeLong ulCount);

    /**
     * Only one search can be active in a session, so it must be closed with C_FindObjectsFinal
     * before the next one.
     */
    NativeLong C_FindObjectsInit(NativeLong hSession, CK_ATTRIBUTE pTemplate, NativeLong ulCount);

    /**
     * pulObjectCount receives the number of handles written, at most ulMaxObjectCount. With
     * batches of 64, 70 matches come back as 64, then 6.
     */
    NativeLong C_FindObjects(NativeLong hSession, NativeLong[] phObject, NativeLong ulMaxObjectCount,
                             NativeLongByReference pulObjectCount);

    NativeLong C_FindObjectsFinal(NativeLong hSession);

    NativeLong C_EncryptInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);

    NativeLong C_Encrypt(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pEncryptedData,
                         NativeLongByReference pulEncryptedDataLen);

    NativeLong C_EncryptUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen, byte[] pEncryptedPart,
                               NativeLongByReference pulEncryptedPartLen);

    NativeLong C_EncryptFinal(NativeLong hSession, byte[] pLastEncryptedPart,
                              NativeLongByReference pulLastEncryptedPartLen);

    NativeLong C_DecryptInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);

    NativeLong C_Decrypt(NativeLong hSession, byte[] pEncryptedData, NativeLong ulEncryptedDataLen, byte[] pData,
                         NativeLongByReference pulDataLen);

    NativeLong C_DecryptUpdate(NativeLong hSession, byte[] pEncryptedPart, NativeLong ulEncryptedPartLen,
                               byte[] pPart, NativeLongByReference pulPartLen);

    NativeLong C_DecryptFinal(NativeLong hSession, byte[] pLastPart, NativeLongByReference pulLastPartLen);

    NativeLong C_DigestInit(NativeLong hSession, CK_MECHANISM pMechanism);

    NativeLong C_DigestUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen);

    /**
     * pulDigestLen goes both ways: on entry it holds the buffer size, on return the bytes written
     * (32 for SHA-256). A buffer that is too small gives CKR_BUFFER_TOO_SMALL and leaves the
     * operation active.
     */
    NativeLong C_DigestFinal(NativeLong hSession, byte[] pDigest, NativeLongByReference pulDigestLen);

    NativeLong C_SignInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);

    /**
     * A one-part C_Sign ends the operation, so each signature needs its own C_SignInit.
     */
    NativeLong C_Sign(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature,
                      NativeLongByReference pulSignatureLen);

    NativeLong C_SignUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen);

    NativeLong C_SignFinal(NativeLong hSession, byte[] pSignature, NativeLongByReference pulSignatureLen);

    NativeLong C_VerifyInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);

    /**
     * CKR_SIGNATURE_INVALID (0xC0) and CKR_SIGNATURE_LEN_RANGE (0xC1) report a bad signature, not
     * a library failure, and the call ends the operation.
     */
    NativeLong C_Verify(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature,
                        NativeLong ulSignatureLen);

    NativeLong C_VerifyUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen);

    NativeLong C_VerifyFinal(NativeLong hSession, byte[] pSignature, NativeLong ulSignatureLen);

    NativeLong C_GenerateKey(NativeLong hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE pTemplate,
                             NativeLong ulCount, NativeLongByReference phKey);

    NativeLong C_GenerateKeyPair(NativeLong hSession, CK_MECHANISM pMechanism,
                                 CK_ATTRIBUTE pPublicKeyTemplate, NativeLong ulPublicKeyAttributeCount,
                                 CK_ATTRIBUTE pPrivateKeyTemplate, NativeLong ulPrivateKeyAttributeCount,
                                 NativeLongByReference phPublicKey, NativeLongByReference phPrivateKey);

    NativeLong C_WrapKey(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hWrappingKey, NativeLong hKey,
                         byte[] pWrappedKey, NativeLongByReference pulWrappedKeyLen);

    NativeLong C_UnwrapKey(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hUnwrappingKey,
                           byte[] pWrappedKey, NativeLong ulWrappedKeyLen, CK_ATTRIBUTE pTemplate,
                           NativeLong ulAttributeCount, NativeLongByReference phKey);

    /**
     * The library writes ulRandomLen bytes, so RandomData must be at least that long.
     */
    NativeLong C_GenerateRandom(NativeLong hSession, byte[] RandomData, NativeLong ulRandomLen);
}
