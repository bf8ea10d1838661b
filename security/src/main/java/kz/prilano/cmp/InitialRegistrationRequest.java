/*
 * Builds an initial registration request through the cp* provider calls. create checks uid and
 * userPassword and requires profile to name a profile rather than a URL. It generates one or two
 * new keys, either from the OIDs in keyOidsList or from the exchange and signing algorithms stored
 * for the profile. A request key with algorithm id 41050 then receives the extra key handles,
 * fixed integer parameters, uid, password, an optional server certificate and optional subject
 * alternative names. The request is exported with the first new key and handleKey2. The finally
 * block releases the local context and destroys every new key; handleKey2 and handleProv are not
 * freed here.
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
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.profile.ProfileInfo;
import kz.prilano.util.DNVerifier;

public class InitialRegistrationRequest extends CmpRequest {
    protected byte[] create(Map params) {
        // Holds the new key handles in order: index 0 is the key used for export, and later
        // entries are attached as parameter 79.
        List<Number> hNewKeyList = new LinkedList();
        // Stays 0 unless the profile-data branch acquires its own context.
        Number hProvLocal = 0;

        try {
            String uid = (String) params.get("uid");
            if (uid == null || uid.trim().length() == 0) {
                throw new NullPointerException("parameter uid is required");
            }

            String userPassword = (String) params.get("userPassword");
            if (userPassword == null || userPassword.trim().length() == 0) {
                throw new NullPointerException("parameter userPassword is required");
            }

            List<String> keyOidsList = (List<String>) params.get("keyOidsList");

            // profile must already be set on this object; a URL is rejected just below.
            boolean profileChecking = ProfileParams.isProfile(profile);

            if (!profileChecking) {
                throw new IllegalArgumentException("You cannot use url in initial registration request");
            }

            if (keyOidsList != null) {
                // An empty list or one with more than two OIDs is rejected; a null list falls
                // through to the profile-data branch.
                if (keyOidsList.size() <= 0 || keyOidsList.size() > 2) {
                    throw new IllegalArgumentException("Size of keyOidsList must be from 1 to 2");
                }
            }

            // The converted name is what cpUrlToNewUrl uses below.
            profile = ProfileParams.getProfileName(profile, true);

            if (keyOidsList != null && keyOidsList.size() > 0 && keyOidsList.size() <= 2) {
                for (int i = 0; i < keyOidsList.size(); i++) {
                    // Keys are generated in list order, so the first OID gives the export key.
                    Integer algId = (Integer) GammaTechProvider.getAlgUtil().getAlgKey().get(keyOidsList.get(i));
                    Number hNewKey = TumarCspFunctions.cpGenKey(handleProv, algId, 1);
                    hNewKeyList.add(i, hNewKey);
                }
            } else if (profileChecking) {
                // A separate context opened with flag -268435456 serves only to turn the profile
                // name into a URL and is released in finally.
                hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456);
                String url = TumarCspFunctions.cpUrlToNewUrl(profile, null, 1, hProvLocal);

                ProfileInfo profileInfo = new ProfileInfo();
                // Field 7 holds either an algorithm id or an algorithm code: an id is kept, a code
                // is mapped to its id, and any other number fails with RuntimeException. Field 8
                // is handled the same way for the signing key.
                Integer algCodeOrAlgIdExch = Integer.valueOf(profileInfo.getDataFromUrl(url, 7));
                Integer algIdExch = 0;

                if (GammaTechProvider.getAlgUtil().isAlgId(algCodeOrAlgIdExch)) {
                    algIdExch = algCodeOrAlgIdExch;
                } else {
                    if (GammaTechProvider.getAlgUtil().isAlgCode(algCodeOrAlgIdExch)) {
                        algIdExch = GammaTechProvider.getAlgUtil().getAlgId(algCodeOrAlgIdExch);
                    } else {
                        String message = String.format("Number \"%d\" is not alg id or alg code", algCodeOrAlgIdExch);

                        throw new RuntimeException(message);
                    }
                }
                Integer algCodeOrAlgIdSign = Integer.valueOf(profileInfo.getDataFromUrl(url, 8));
                Integer algIdSign = 0;

                if (GammaTechProvider.getAlgUtil().isAlgId(algCodeOrAlgIdSign)) {
                    algIdSign = algCodeOrAlgIdSign;
                } else {
                    if (GammaTechProvider.getAlgUtil().isAlgCode(algCodeOrAlgIdSign)) {
                        algIdSign = GammaTechProvider.getAlgUtil().getAlgId(algCodeOrAlgIdSign);
                    } else {
                        String message = String.format("Number \"%d\" is not alg id or alg code", algCodeOrAlgIdSign);

                        throw new RuntimeException(message);
                    }
                }

                // The exchange key goes first, so it becomes the export key and the signing key is
                // attached as parameter 79.
                Number hNewKeyExch = TumarCspFunctions.cpGenKey(handleProv, algIdExch, 1);
                hNewKeyList.add(0, hNewKeyExch);

                Number hNewKeySign = TumarCspFunctions.cpGenKey(handleProv, algIdSign, 1);
                hNewKeyList.add(1, hNewKeySign);
            }

            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);

            // Starts at 1 because the first key goes to cpExportKeyData instead; with one OID
            // nothing is attached here, and with two the second is.
            for (int i = 1; i < hNewKeyList.size(); i++) {
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 79,
                                                UtilCM.addressToByte(hNewKeyList.get(i), LibraryWrapper.SUN_CPU_ENDIAN),
                                                0);
            }

            // Parameter 80 is the same parameter number that CmpResponse reads as the response
            // type code.
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 80,
                                            UtilCM.intToByte(0, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 84,
                                            UtilCM.intToByte(32772, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 85,
                                            UtilCM.intToByte(32811, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 86, uid.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 87, DataConverter.stringToByteArray(userPassword),
                                            0);

            // An empty certificate array is skipped as well as null.
            if (serverCertificate != null && serverCertificate.length > 0) {
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 89, serverCertificate, 0);
            }

            List<String> subjectAltNameList = (List<String>) params.get("subjectAltNameList");
            if (subjectAltNameList != null && subjectAltNameList.size() > 0) {
                DNVerifier dnVerifier = new DNVerifier();
                ASN1EncodableVector generalNamesVector = new ASN1EncodableVector();

                for (String subjectAltName : subjectAltNameList) {

                    // A single name containing a character from DNVerifier.INCORRECT_CHARS_IN_GEN
                    // aborts the whole request.
                    if (dnVerifier.isHaveIncorrectChar(subjectAltName)) {
                        throw new RuntimeException("DN contain incorrect symbols. Please, delete this symbols before Initialization Request creating. List of incorrect symbols: " +
                                                   new String(DNVerifier.INCORRECT_CHARS_IN_GEN));
                    }

                    // Tag 4 is the directoryName choice of an X.509 GeneralName, built from the
                    // string.
                    GeneralName generalName = new GeneralName(4, subjectAltName);
                    generalNamesVector.add(generalName);
                }
                GeneralNames subjectAltName = new GeneralNames(new DERSequence(generalNamesVector));
                // Marked non-critical; the names are wrapped in an octet string, as an X.509
                // extension value requires.
                X509Extension extension = new X509Extension(false, new DEROctetString(subjectAltName));
                Vector oids = new Vector();
                Vector values = new Vector();
                oids.add(X509Extensions.SubjectAlternativeName);
                values.add(extension);
                X509Extensions extensions = new X509Extensions(oids, values);

                DERSequence derSequence = (DERSequence) extensions.toASN1Object();
                byte[] cmpExt = null;
                try {
                    // Only element 0 of the extensions sequence, the single SubjectAlternativeName
                    // extension, is encoded and then set as parameter 155.
                    cmpExt = derSequence.getObjectAt(0).getDERObject().getEncoded();
                } catch (IOException e) {
                    throw new RuntimeException("Cannot get extension. Exception message: " + e.getMessage());
                }
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 155, cmpExt, 0);
            }

            // Index 0 exists on every path that reaches here, since the OID branch adds at least
            // one key and the profile branch adds two.
            request = TumarCspFunctions.cpExportKeyData(handleProv, hNewKeyList.get(0), handleKey2, 57, 0);

            return request;
        } finally {
            // Runs on success and on every exception, after the export has used the new keys.
            if (hProvLocal.longValue() != 0) {
                TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
            }
            if (hNewKeyList != null && hNewKeyList.size() > 0) {
                for (Number hNewKey : hNewKeyList) {
                    if (hNewKey.longValue() != 0) {
                        TumarCspFunctions.cpDestroyKey(handleProv, hNewKey);
                    }
                }
            }
        }
    }

    public String getExchangeCertificateSerialNumber() {throw new RuntimeException("Method is not implemented");}

    public String getSignCertificateSerialNumber() {throw new RuntimeException("Method is not implemented");}
}
