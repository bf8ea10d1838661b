/*
 * Builds an OCSP request for a user's certificate stored in a provider profile or key container.
 * The method resolves which key to use, opens a provider context, reads the certificate attached
 * to that key and imports it. It then exports the request from the imported certificate key and
 * the user key. Every handle is local to the call and is released in the finally block.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.profile.ProfileInfo;

public class OCSPRequest {
    public byte[] createRequest(Map params) {
        // Starting each handle at zero lets the finally block skip handles that were never
        // obtained when an earlier step fails.
        Number handleProv = 0, handleExpKey = 0, handleKey = 0;
        try {
            //Парсинг параметров
            String profile = (String) params.get("profile");
            if (profile == null || profile.trim().length() == 0) {
                throw new NullPointerException("parameter profile is required");
            }

            //Парсинг параметров и инициализация контекста
            Integer keySpec = null;
            // A recognized profile takes keySpec from the parameters, defaulting to 2. Any other
            // value is read as an address whose serial number selects the key.
            boolean profileChecking = ProfileParams.isProfile(profile);
            if (profileChecking) {
                keySpec = (Integer) params.get("keySpec");
                if(keySpec == null) {
                    keySpec = 2;
                }
                profile = ProfileParams.getProfileName(profile, true);
            }
            handleProv = TumarCspFunctions.cpAcquireContext(profile, 64);

            if (!profileChecking) {
                ProfileInfo profileInfo = new ProfileInfo();
                String serialNumber = profileInfo.getDataFromUrl(profile, 1);
                try {
                    KeyParams keyParams = new KeyParams(handleProv);
                    Object[] algID = keyParams.getKeyAlgIDList();
                    CSPUtil cspUtil = new CSPUtil();
                    // The serial number's index picks the key's algorithm ID, which is mapped to a
                    // key type. Any failure here is reported together with that serial number.
                    keySpec = cspUtil.getTypeKey(((Integer) algID[keyParams.getIndexSN(serialNumber).intValue()]).intValue());
                } catch (Exception e) {
                    throw new RuntimeCryptoException("Cannot obtain key usage for key with serial number: " + serialNumber);
                }
            }
            handleExpKey = TumarCspFunctions.cpGetUserKey(handleProv, keySpec);
            byte[] cert = TumarCspFunctions.cpGetKeyParamData(handleProv, handleExpKey, 26, 0);
            handleKey = TumarCspFunctions.cpImportKey(handleProv, cert, cert.length, 0, 0);

            return TumarCspFunctions.cpExportKeyData(handleProv, handleKey, handleExpKey, 65, 0);
        } finally {
            // Keys are destroyed before the context that owns them is released.
            if (handleKey.longValue() != 0L) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey);
            }
            if (handleExpKey.longValue() != 0L) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleExpKey);
            }
            if (handleProv.longValue() != 0L) {
                TumarCspFunctions.cpReleaseContext(handleProv, 0);
            }
        }
    }
}
