/*
 * Creates a CMP certification request that carries one or two newly generated keys. The key
 * algorithms come from keyOidsList when it is given. Otherwise they come from the profile's URL
 * data, where field 7 gives the exchange key and field 8 the signature key. A request key of
 * algorithm 41050 then gets every new key after the first, the user key, an optional server
 * certificate and an optional subjectAltName extension. It is exported in format 57, with the
 * first new key as the export key. The new keys and any local context are freed here, while
 * handleKey1, handleKey2 and handleProv are left to CmpRequest.createRequest.
 */
package kz.prilano.cmp;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import kz.prilano.asn1.ASN1EncodableVector;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.x509.GeneralName;
import kz.prilano.asn1.x509.GeneralNames;
import kz.prilano.asn1.x509.X509Extension;
import kz.prilano.asn1.x509.X509Extensions;
import kz.prilano.core.UtilCM;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.profile.ProfileInfo;
import kz.prilano.util.DNVerifier;

public class CertificationRequest extends CmpRequest {

    protected byte[] create(Map params) {

        List<Number> hNewKeyList = new LinkedList<Number>();

        Number hNewKey, hProvLocal = 0;

        try {

            List<String> keyOidsList = (List) params.get("keyOidsList");
            // A null list is allowed, but a non-null list must hold 1 or 2 OIDs.
            if (keyOidsList != null &&
                    (keyOidsList.size() <= 0 || keyOidsList.size() > 2))
                throw new IllegalArgumentException("Size of keyOidsList must be from 1 to 2");

            boolean profileChecking = ProfileParams.isProfile(profile);
            if (profileChecking) {
                // The profile name is normalised with getProfileName(..., true) before it is used
                // to resolve the URL below.
                profile = ProfileParams.getProfileName(profile, true);
            }

            // get user key
            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);

            // Non-null lists of a bad size have already thrown, so this branch runs only when
            // keyOidsList is null.
            if (keyOidsList == null ||
                    keyOidsList.size() <= 0 || keyOidsList.size() > 2) {
                if (profileChecking) {
                    // This separate context, with an empty name and flag -268435456, is used only
                    // to resolve the profile URL and is released in finally.
                    hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456);
                    String url = TumarCspFunctions.cpUrlToNewUrl(profile, null, 1, hProvLocal);
                    ProfileInfo profileInfo = new ProfileInfo();
                    // Integer.valueOf throws NumberFormatException if field 7 is not numeric; the
                    // number may be either an alg id or an alg code.
                    int algCodeOrAlgIdExch = Integer.valueOf(profileInfo.getDataFromUrl(url, 7));
                    int algIdExch = 0;
                    // An alg id is used as is, an alg code is mapped to its id, and any other
                    // number aborts the request.
                    if (GammaTechProvider.getAlgUtil().isAlgId(algCodeOrAlgIdExch)) {
                        algIdExch = algCodeOrAlgIdExch;
                    } else if (GammaTechProvider.getAlgUtil().isAlgCode(algCodeOrAlgIdExch)) {
                        algIdExch = GammaTechProvider.getAlgUtil().getAlgId(algCodeOrAlgIdExch);
                    } else {
                        throw new RuntimeException(String.format("Number \"%d\" is not alg id or alg code", algCodeOrAlgIdExch));
                    }

                    int algCodeOrAlgIdSign = Integer.valueOf(profileInfo.getDataFromUrl(url, 8));
                    int algIdSign = 0;
                    if (GammaTechProvider.getAlgUtil().isAlgId(algCodeOrAlgIdSign)) {
                        algIdSign = algCodeOrAlgIdSign;
                    } else if (GammaTechProvider.getAlgUtil().isAlgCode(algCodeOrAlgIdSign)) {
                        algIdSign = GammaTechProvider.getAlgUtil().getAlgId(algCodeOrAlgIdSign);
                    } else {
                        throw new RuntimeException(String.format("Number \"%d\" is not alg id or alg code", algCodeOrAlgIdSign));
                    }

                    // generate exchange key
                    Number hNewKeyExch = TumarCspFunctions.cpGenKey(handleProv, algIdExch, 1);
                    // The order matters: index 0, the exchange key, becomes the export key, and
                    // index 1, the sign key, is attached as param 79.
                    hNewKeyList.add(0, hNewKeyExch);

                    // generate sign key
                    Number hNewKeySign = TumarCspFunctions.cpGenKey(handleProv, algIdSign, 1);
                    hNewKeyList.add(1, hNewKeySign);
                } else {
                    throw new IllegalArgumentException("Set profile or keyOidsList. Max size of keyOidsList is 2");
                }
            } else {
                for (int i = 0; i < keyOidsList.size(); i++) {
                    // Each OID is mapped to its alg id through the provider's algKey table, and
                    // list order decides which key becomes the export key.
                    Integer algId = (Integer) GammaTechProvider.getAlgUtil().getAlgKey().get(keyOidsList.get(i));

                    // generate new key
                    hNewKey = TumarCspFunctions.cpGenKey(handleProv, algId, 1);
                    hNewKeyList.add(i, hNewKey);
                }
            }

            // generate request key
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);

            // set keys to export
            for (int i = 1; i < hNewKeyList.size(); i++) {
                // The loop starts at 1 because key 0 travels as the export key. With two OIDs, key
                // 1 is set as param 79 and key 0 is exported; with one OID, no param 79 is set.
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 79, UtilCM.addressToByte(hNewKeyList.get(i), LibraryWrapper.SUN_CPU_ENDIAN), 0);
            }

            // set user key
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            // set server certificate
            if (serverCertificate != null && serverCertificate.length > 0) {
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCertificate, 0);
            }

            // add subject alternative names
            List<String> subjectAltNameList = (List) params.get("subjectAltNameList");

            // A null or empty list adds no extension.
            if (subjectAltNameList != null && subjectAltNameList.size() > 0) {
                DNVerifier dnVerifier = new DNVerifier();

                // Create sequence
                ASN1EncodableVector generalNamesVector = new ASN1EncodableVector();
                for (String subjectAltName : subjectAltNameList) {

                    // A single name containing a character from DNVerifier.INCORRECT_CHARS_IN_GEN
                    // rejects the whole request.
                    if (dnVerifier.isHaveIncorrectChar(subjectAltName))
                        throw new RuntimeException("DN contain incorrect symbols. Please, delete this symbols before Certification Request creating. List of incorrect symbols: " + new String(DNVerifier.INCORRECT_CHARS_IN_GEN));

                    // Tag 4 is the directoryName choice of X.509 GeneralName, so each entry is
                    // treated as a distinguished name.
                    GeneralName generalName = new GeneralName(4, subjectAltName);
                    generalNamesVector.add(generalName);
                }

                GeneralNames generalNames = new GeneralNames(new DERSequence(generalNamesVector));
                // The extension is marked non-critical, and its value is the octet-string wrapped
                // GeneralNames.
                X509Extension extension = new X509Extension(false, new DEROctetString(generalNames));

                Vector<Object> oids = new Vector<Object>();
                Vector<Object> values = new Vector<Object>();
                oids.add(X509Extensions.SubjectAlternativeName);
                values.add(extension);
                X509Extensions extensions = new X509Extensions(oids, values);
                // The Extensions structure is a sequence whose only element, at index 0, is the
                // SubjectAlternativeName extension; that element's DER bytes become param 155.
                DERSequence derSequence = (DERSequence) extensions.toASN1Object();
                byte[] cmpExt = null;

                try {
                    cmpExt = derSequence.getObjectAt(0).getDERObject().getEncoded();
                } catch (IOException e) {
                    // The IOException is rethrown as a RuntimeException that carries only its
                    // message.
                    throw new RuntimeException("Cannot get extension. Exception message: " + e.getMessage());
                }


                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 155, cmpExt, 0);

            }

            // export request data
            request = TumarCspFunctions.cpExportKeyData(handleProv, hNewKeyList.get(0), handleKey2, 57, 0);

            return request;

        } finally {

            // hProvLocal is nonzero only when the profile branch acquired it.
            if (hProvLocal.longValue() != 0L)
                TumarCspFunctions.cpReleaseContext(hProvLocal, 0);

            // close all
            if (hNewKeyList != null && hNewKeyList.size() > 0)
                for (Number hKey : hNewKeyList)
                    if (hKey.longValue() != 0L)
                        TumarCspFunctions.cpDestroyKey(handleProv, hKey);

        }
    }


    /**
     * Always throws a RuntimeException.
     */
    public String getExchangeCertificateSerialNumber() {
        throw new RuntimeException("Method is not implemented");
    }

    /**
     * Always throws a RuntimeException.
     */
    public String getSignCertificateSerialNumber() {
        throw new RuntimeException("Method is not implemented");
    }

}
