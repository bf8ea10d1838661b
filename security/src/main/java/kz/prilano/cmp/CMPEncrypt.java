/*
 * Builds and opens enveloped messages through the Tumar CSP functions. Encrypt imports every
 * recipient certificate into a fresh context, generates a symmetric key of algId, encrypts the
 * data, optionally attaches the ciphertext and its length to that key as params 110 and 111, and
 * sets a content type OID. It then exports the key in format 80, first asking for the size and
 * then for the bytes. Decrypt imports such a message under a profile context and reads back params
 * 110 and 111. Both methods release every key handle and then the context in finally blocks that
 * ignore release errors.
 */
package kz.prilano.cmp;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class CMPEncrypt {

    public byte[] Encrypt(X509Certificate[] respCerts,
            byte[] data,
            boolean includeData,
            int algId) throws CertificateEncodingException {

        Number hProv = 0, hKey = 0;
        // One handle per recipient certificate; an entry stays null if its import never ran, and
        // the cleanup loop still passes it to cpDestroyKey with any error ignored.
        Number hExpKeys[] = new Number[respCerts.length];
        byte[] res;

        try {
            // attach to provider
            hProv = TumarCspFunctions.cpAcquireContext("", -268435456);

            // import certificate public keys
            for (int i = 0; i < respCerts.length; i++) {
                // Each certificate is handed over in its DER encoding, and that byte length is
                // passed alongside it.
                byte[] certEncoded = respCerts[i].getEncoded();
                hExpKeys[i] = TumarCspFunctions.cpImportKey(hProv, certEncoded, certEncoded.length, 0, 0);
            }

            // generate new symmetric key
            hKey = TumarCspFunctions.cpGenKey(hProv, algId, 1);

            // encrypt data
            byte[] encData = TumarCspFunctions.cpEncrypt(hProv, hKey, 0, 1, 0, data, data.length, data.length);
            // When false, encData is computed but never set on the key, so the exported message
            // holds no ciphertext and Decrypt will find length 0 there.
            if (includeData) {

                // attach encrypted data and its size to the enveloped message
                byte[] sizeBytes = UtilCM.intToByte(encData.length, LibraryWrapper.SUN_CPU_ENDIAN);
                // The length goes in as bytes in LibraryWrapper.SUN_CPU_ENDIAN order; Decrypt
                // reads it back from param 110 with UtilCM.byteToInt.
                TumarCspFunctions.cpSetKeyParam(hProv, hKey, 110, sizeBytes, 0);
                TumarCspFunctions.cpSetKeyParam(hProv, hKey, 111, encData, 0);
            }

            // set content type oid
            TumarCspFunctions.cpSetKeyParam(hProv, hKey, 112, "1.2.840.113549.1.7.2".getBytes(), 0);

            // export enveloped message
            int size = TumarCspFunctions.cpExportKeyDataSize(hProv, hKey, hExpKeys[respCerts.length - 1], 80, 33554432);
            // Uses the export key, format 80 and flags of the size pass, and the size it returned.
            res = TumarCspFunctions.cpExportKeyDataEx(hProv, hKey, hExpKeys[respCerts.length - 1], 80, 33554432, size);
        } finally {
            // close all
            try {
                // Each release sits in its own try so that a failure on one handle does not stop
                // the rest; hKey is still 0 if generation never happened.
                TumarCspFunctions.cpDestroyKey(hProv, hKey);
            } catch (Exception e) {
            }
            for (Number hExpKey : hExpKeys) {
                try {
                    TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
                } catch (Exception e) {
                }
            }
            try {
                // The context is released last because the key handles above belong to it.
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            } catch (Exception e) {
            }
        }

        return res;
    }

    /**
     * Returns null when the message records a data length of 0, and also when the message carries
     * no data.
     */
    public byte[] Decrypt(String profile, byte[] data) {
        byte[] res = null;
        Number hProv = 0, hKey = 0;

        try {
            // get crypto provider handle
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0);

            // import keys from enveloped message
            hKey = TumarCspFunctions.cpImportKey(hProv, data, data.length, 0, 0);

            // get encrypted data length
            byte[] lengthBytes = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 110, 0);
            // Gives the ciphertext length that Encrypt stored as param 110.
            int length = UtilCM.byteToInt(lengthBytes, 0, 1);
            // Zero means the message was built without includeData, so res stays null.
            if (length != 0) {
                byte[] incData = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 111, 0);

                // decrypt data
                res = TumarCspFunctions.cpDecrypt(hProv, hKey, 0, 1, 0, incData, length);
            }
        } finally {
            // close all
            try {
                TumarCspFunctions.cpDestroyKey(hProv, hKey);
            } catch (Exception e) {
            }
            try {
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            } catch (Exception e) {
            }
        }

        return res;
    }

}
