/*
 * Holds a provider handle and a session-key handle, and runs each operation through
 * TumarCspFunctions with them. setHProv must come first. genSesKey or setSessionKey then fills the
 * session key, which doEncrypt, doDecrypt and getSessionKey use, and destroySessionKey releases
 * it. Both handles start at 0.
 */
package kz.prilano.crypto.chiper;

import java.security.PublicKey;

import kz.prilano.tumarcsp.TumarCspFunctions;

public class GammaGOST28147 {
    private Number hSesKey = 0;
    private Number hProv = 0;

    public void setHProv(Number hProv){
        this.hProv = hProv;
    }

    public void genSesKey(int algID){
        hSesKey = TumarCspFunctions.cpGenKey(hProv, algID, 1);
    }

    public void destroySessionKey(){
        TumarCspFunctions.cpDestroyKey(hProv, hSesKey);
    }

    public byte[] getSessionKey(PublicKey pubKey){
        byte[] ret = null;
        Number hPubKey = 0;
        try {
            // The public key is imported only for this export, and its handle is destroyed in
            // finally. If the import throws, the handle stays 0 and nothing is destroyed.
            hPubKey = TumarCspFunctions.cpImportKey(hProv, pubKey.getEncoded(), pubKey.getEncoded().length, 0, 0);
            ret = TumarCspFunctions.cpExportKeyData(hProv, hSesKey, hPubKey, 1, 0);
        } finally {
            if(hPubKey.longValue() != 0)
                TumarCspFunctions.cpDestroyKey(hProv, hPubKey);
        }
        return ret;
    }

    public byte[] doEncrypt(byte[] data){
        return TumarCspFunctions.cpEncrypt(hProv, hSesKey, 0, 1, 0, data, data.length,data.length);
    }

    public void setSessionKey(byte[] sesKey, byte[] openKey){
        Number hPubKey = 0;
        try {
            hPubKey = TumarCspFunctions.cpImportKey(hProv, openKey, openKey.length, 0, 0);
            // The session key blob is imported using the just-imported public key handle, which is
            // released afterwards.
            hSesKey = TumarCspFunctions.cpImportKey(hProv, sesKey, sesKey.length, hPubKey, 0);
        } finally {
            if(hPubKey.longValue() != 0)
                TumarCspFunctions.cpDestroyKey(hProv, hPubKey);
        }
    }

    public byte[] doDecrypt(byte[] data){
        return TumarCspFunctions.cpDecrypt(hProv, hSesKey, 0, 1, 0, data, data.length);
    }
}
