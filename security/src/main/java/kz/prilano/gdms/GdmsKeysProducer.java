package kz.prilano.gdms;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import kz.prilano.asn1.ASN1EncodableVector;
import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.BERSet;
import kz.prilano.asn1.DEREncodableVector;
import kz.prilano.asn1.DERGeneralizedTime;
import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.DERSet;
import kz.prilano.asn1.DERTaggedObject;
import kz.prilano.asn1.x509.X509Name;
import kz.prilano.core.UtilCM;
import kz.prilano.core.file.FileHelper;
import kz.prilano.core.network.RequestSender;
import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.CertificateFieldsResolver;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.x509.X509InstanceGetter;

/**
 * The purpose of this class is to create file system storage with
 * user keys for GDMS.
 */

public class GdmsKeysProducer {
    private FileHelper fileHelper;
    private String directoryPath;
    private String country;
    private String organization;
    private String commonName;
    private String caCertificatePath;
    private String caUrl;
    private String raProfile;
    private byte[] caCertificateAsBytes;
    private X509Certificate caCertificate;
    private X509Name caSubject;
    private X509Name userSubject;
    private X509InstanceGetter instanceGetter;
    /**
     * Null until process has sent the requests. After that it holds the certificates parsed from
     * the responses, exchange first.
     */
    private List<byte[]> issuedCertificates;

    /**
     * Constructor. Initialize instances of all necessary classes.
     */
    public GdmsKeysProducer() {
        directoryPath = null;
        country = null;
        organization = null;
        commonName = null;
        caCertificatePath = null;
        caUrl = null;
        raProfile = null;
        caCertificateAsBytes = null;
        caCertificate = null;
        caSubject = null;
        userSubject = null;
        // Only these helpers are created here; every other field stays null until init and the
        // later steps of process fill it.
        fileHelper = new FileHelper();
        instanceGetter = new X509InstanceGetter();
        issuedCertificates = null;
    }

    /**
     * Load data. Initialize used components, delete previous files and folders
     * from the same location, save process parameters and load the CA
     * certificate.
     *
     * @throws IllegalArgumentException  Thrown if fewer than 7 process
     *                                   parameters were passed.
     * @throws RuntimeCryptoException    Thrown if previous files or folders
     *                                   cannot be deleted or the CA
     *                                   certificate cannot be loaded.
     */
    private void init(String[] args) {
        // Register GammaTech provider
        GammaTechProvider gammaTechProvider = new GammaTechProvider();
        // The provider is registered before the argument check, so it is installed even when the
        // arguments are rejected. Security.addProvider makes no change if a provider with the same
        // name is already installed.
        Security.addProvider(gammaTechProvider);
        // Correct arguments check
        if (args.length < 7) {
            // More than seven arguments are accepted; the extra ones are ignored.
            throw new IllegalArgumentException("Arguments count must be equals 7");
        }
        // Save tool parameters
        // Make path to storage
        directoryPath = args[0];
        // User country
        country = args[1];
        // User organization
        organization = args[2];
        // User CN
        commonName = args[3];
        // CA server certificate path
        caCertificatePath = args[4];
        // CA server url
        caUrl = args[5];
        // CA RA profile name
        raProfile = ProfileParams.getProfileName(args[6], true);
        // Files and folders reset
        try {
            //  Set of files and folders to remove
            String[] fileNames = {
                    directoryPath + "/MGD00001.bin",
                    directoryPath + "/CA",
                    directoryPath + "/LOCAL",
                    directoryPath + "/MY",
                    directoryPath + "/ROOT"
            };
            // Delete each file or folder if it exists
            for (String fileName : fileNames) {
                // Old storage is removed first so nodes written later do not mix with a previous
                // run. A failed delete stops the run before any CSP call.
                if (fileHelper.isFileExists(fileName) == true) {
                    if (fileHelper.deleteData(fileName) == false) {
                        throw new Exception("Cannot delete file or directory \"" + fileName + "\"");
                    }
                }
            }
            // Read CA certificate
            caCertificateAsBytes = fileHelper.loadData(caCertificatePath);
            caCertificate = instanceGetter.getX509CertificateInstance(caCertificateAsBytes);
            // Make X.509 CA subject
            caSubject = new X509Name(true, caCertificate.getSubjectDN().getName());
        } catch (Exception exception) {
            // Any failure in this block, including an unreadable CA certificate, surfaces as this
            // one exception type.
            throw new RuntimeCryptoException("File system initialization was failed");
        }
    }

    /**
     * Create user PKCS#10 exchange and sign requests using information
     * about user and the keys of the key container.
     *
     * @return                        List of PKCS#10 exchange and sign requests.
     * @throws RuntimeCryptoException Thrown if generation of PKCS#10 was failed.
     */
    private List<byte[]> createPkcs10Requests() {
        Number hProv;
        Number hExchKey;
        Number hSignKey;

        // Environment initialization
        hProv = 0;
        // Exchange key initialize
        hExchKey = 0;
        // Sign key initialize
        hSignKey = 0;
        // Commands execution
        try {
            // Set CSP provider parameter
            TumarCspFunctions.cpSetProvParam(
                    0,
                    61,
                    null,
                    0
            );
            // Get CSP handle
            hProv = TumarCspFunctions.cpAcquireContext(
                    "",
                    -268435456
            );
            // Set user location for key container
            String url = TumarCspFunctions.cpCreateUrl(
                    "MGD00001",
                    "file",
                    "MGD00001",
                    "",
                    directoryPath,
                    "bin",
                    43571,
                    43571,
                    hProv
            );
            // Close tumar CSP context
            if (hProv.longValue() != 0L) {
                // This first context serves only to build the container URL. It is released here,
                // before hProv is reacquired on that URL.
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            }
            // Get tumar CSP context from  location
            hProv = TumarCspFunctions.cpAcquireContext(
                    url,
                    33554440
            );
            // Get exchange key from key container
            hExchKey = TumarCspFunctions.cpGetUserKey(
                    hProv,
                    1
            );
            // Get signature key from key container
            hSignKey = TumarCspFunctions.cpGetUserKey(
                    hProv,
                    2
            );
            // Form client DN
            userSubject = formDn(country, organization, commonName);
            // Get client DN in ASN format
            byte[] dnBytes = null;
            // The outer try has only a finally, so the IOException is turned into a
            // RuntimeCryptoException here; the finally block still frees the keys and the context.
            try {
                dnBytes = userSubject.getEncoded();
            } catch (IOException exception) {
                throw new RuntimeCryptoException("Cannot get user DN in ASN format");
            }
            // Exchange and sign keys PKCS#10
            List<byte[]> pkcs10List = new ArrayList<>();
            byte[] request;
            //  PKCS#10 for exchange key
            request = TumarCspFunctions.cpExportKeyData(
                    hProv,
                    hExchKey,
                    dnBytes,
                    51,
                    131072
            );
            if (request == null) {
                throw new RuntimeCryptoException("Cannot create PKCS#10 for exchange key");
            }
            // The exchange request goes in first and the sign request second. createPkcs7Requests,
            // sendRequests and createFourthMyNode all read index 0 as exchange and index 1 as
            // sign.
            pkcs10List.add(request);
            // PKCS#10 for sign key
            request = TumarCspFunctions.cpExportKeyData(
                    hProv,
                    hSignKey,
                    dnBytes,
                    51,
                    131072
            );
            if (request == null) {
                throw new RuntimeCryptoException("Cannot create PKCS#10 for sign key");
            }
            pkcs10List.add(request);
            return pkcs10List;
        } finally {
            // Destroy exchange key
            if (hExchKey.longValue() != 0L) {
                TumarCspFunctions.cpDestroyKey(hProv, hExchKey);
            }
            // Destroy sign key
            if (hSignKey.longValue() != 0L) {
                TumarCspFunctions.cpDestroyKey(hProv, hSignKey);
            }
            // Close context
            if (hProv.longValue() != 0L) {
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            }
        }
    }

    /**
     * Create PKCS#7 requests for a set of PKCS#10 requests.
     *
     * @param pkcs10Requests          PKCS#10 requests
     * @return                        PKCS#7 requests
     * @throws RuntimeCryptoException Thrown if generation of PKCS#7 was failed.
     */
    private List<byte[]> createPkcs7Requests(List<byte[]> pkcs10Requests) {
        Number hProv;
        Number hSignKey;
        Number hHash;
        byte[] raSignCert;

        // Environment initialization
        hProv = 0;
        // Sign key initialize
        hSignKey = 0;
        // Hash initialize
        hHash = 0;
        // Commands execution
        try {
            // Set CSP provider parameter
            TumarCspFunctions.cpSetProvParam(
                    0,
                    61,
                    null,
                    0
            );
            // Get CSP handle by profile name for correspond container
            hProv = TumarCspFunctions.cpAcquireContext(
                    raProfile,
                    64
            );
            // Get sign key
            hSignKey = TumarCspFunctions.cpGetUserKey(
                    hProv,
                    2
            );
            // Get sign certificate
            raSignCert = TumarCspFunctions.cpGetKeyParamData(
                    hProv,
                    hSignKey,
                    26,
                    0
            );
            // Sign PKCS#10 to PKCS#7
            List<byte[]> pkcs7List = new ArrayList<>();
            byte[] request = null;
            // An empty list yields an empty result without signing anything, but the context and
            // key are still acquired and then freed.
            for (int i = 0; i < pkcs10Requests.size(); i++) {
                // Hash object creation
                hHash = TumarCspFunctions.cpCreateHash(
                        hProv,
                        32797,
                        0,
                        0
                );
                // Data hashing
                TumarCspFunctions.cpHashData(
                        hProv,
                        hHash,
                        pkcs10Requests.get(i),
                        pkcs10Requests.get(i).length,
                        0
                );
                //  Set sign certificate to hash
                TumarCspFunctions.cpSetHashParam(
                        hProv,
                        hHash,
                        35,
                        raSignCert,
                        0
                );
                //  Set input data size
                TumarCspFunctions.cpSetHashParam(
                        hProv,
                        hHash,
                        28,
                        UtilCM.intToByte(
                                pkcs10Requests.get(i).length,
                                LibraryWrapper.SUN_CPU_ENDIAN
                        ),
                        0
                );
                // Set PKCS#10 as input data
                TumarCspFunctions.cpSetHashParam(
                        hProv,
                        hHash,
                        29,
                        pkcs10Requests.get(i),
                        0
                );
                // Data signature
                request = TumarCspFunctions.cpSignHashData(
                        hProv,
                        hHash,
                        2,
                        null,
                        524288
                );
                if (request == null) {
                    // The message assumes two requests in exchange, sign order; any later index is
                    // also reported as the sign key.
                    if (i == 0) {
                        throw new RuntimeCryptoException("Cannot create PKCS#7 for exchange key");
                    } else {
                        throw new RuntimeCryptoException("Cannot create PKCS#7 for sign key");
                    }
                }
                pkcs7List.add(request);
                // Close hash
                if (hHash.longValue() != 0L) {
                    TumarCspFunctions.cpDestroyHash(hProv, hHash);
                    // Resetting to 0 after destroying keeps the finally block from destroying the
                    // same hash twice. If the loop stops on an exception, the finally block frees
                    // the hash left open.
                    hHash = 0;
                }
            }
            return pkcs7List;
        } finally {
            // Close hash
            if (hHash.longValue() != 0L) {
                TumarCspFunctions.cpDestroyHash(hProv, hHash);
            }
            // Destroy sign key
            if (hSignKey.longValue() != 0L) {
                TumarCspFunctions.cpDestroyKey(hProv, hSignKey);
            }
            // Close context
            if (hProv.longValue() != 0L) {
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            }
        }
    }

    /**
     * Send PKCS#7 requests to server and get final X.509 certificates.
     *
     * @param pkcs7Requests           PKCS#7 requests.
     * @return                        Final user X.509 certificates.
     * @throws RuntimeCryptoException Thrown if server response is missing
     *                                or cannot be read.
     */
    private List<byte[]> sendRequests(List<byte[]> pkcs7Requests) {
        List<byte[]> certificateList = new ArrayList<>();
        byte[] response;
        for (int i = 0; i < pkcs7Requests.size(); i++) {
            // Requests are sent one at a time to caUrl, in list order.
            response = RequestSender.sendRequest(caUrl, pkcs7Requests.get(i));
            // A null response for any request aborts the whole run. Certificates from earlier
            // requests are dropped and no storage nodes are written.
            if (response == null) {
                if (i == 0) {
                    throw new RuntimeCryptoException("Cannot get server response for exchange key");
                } else {
                    throw new RuntimeCryptoException("Cannot get server response for sign key");
                }
            }
            // Decode server response with X.509 certificate issued for client
            try {
                ASN1InputStream in = new ASN1InputStream(response);
                DERSequence asnBody = (DERSequence) in.readObject();
                Enumeration en = asnBody.getObjects();
                // Every tagged element adds one certificate, so one response may add none or
                // several. Later code still reads index 0 as the exchange certificate and index 1
                // as the sign certificate.
                while (en.hasMoreElements()) {
                    Object object = en.nextElement();
                    if (object instanceof DERTaggedObject) {
                        // Iteration to the elements of sequence
                        DERTaggedObject asn1TaggedObject = (DERTaggedObject) object;
                        // Each tagged element must hold a sequence whose fourth element (index 3)
                        // is itself a tagged object wrapping the certificate sequence. A response
                        // of any other shape fails here with an unchecked exception rather than
                        // the RuntimeCryptoException below, since only IOException is caught.
                        DERTaggedObject sequence = (DERTaggedObject) (DERSequence.getInstance(asn1TaggedObject, true).getObjectAt(3));
                        DERSequence certSequence = (DERSequence) DERSequence.getInstance(sequence, true);
                        certificateList.add(certSequence.getDEREncoded());
                    }
                }
            } catch (IOException exeption) {
                throw new RuntimeCryptoException("Cannot read server response");
            }
        }
        return certificateList;
    }

    /**
     * Create first nodes of storage (CA, MY, ROOT).
     */
    private void createFirstNodes() {
        ASN1EncodableVector rootVector;
        ASN1EncodableVector cnSequence;
        ASN1EncodableVector timeCreateSequence;
        ASN1EncodableVector timeModifySequence;
        ASN1EncodableVector ownerSequence;
        byte[] resultBytes;
        DEROctetString cnDescription;
        DERSet cnSet;
        DEROctetString timeCreateDescription;
        DERSet timeCreateSet;
        DEROctetString timeModifyDescription;
        DERSet timeModifySet;
        DEROctetString ownerDescription;
        DEROctetString ownerData;
        DERSet ownerSet;
        DERGeneralizedTime time;

        // One timestamp serves both timeCreate and timeModify, so the two are equal.
        time = new DERGeneralizedTime(new Date());
        rootVector = new ASN1EncodableVector();

        // Common part
        //  Make "cn" node
        cnSequence = new ASN1EncodableVector();
        cnDescription = new DEROctetString("cn".getBytes());
        cnSequence.add(cnDescription);
        cnSet = new DERSet(new DEROctetString("".getBytes()));
        cnSequence.add(cnSet);
        rootVector.add(new DERSequence(cnSequence));
        //  Make "timeCreate" node
        timeCreateSequence = new ASN1EncodableVector();
        timeCreateDescription = new DEROctetString("timeCreate".getBytes());
        timeCreateSequence.add(timeCreateDescription);
        timeCreateSet = new DERSet(new DEROctetString(time.getTimeString().getBytes()));
        timeCreateSequence.add(timeCreateSet);
        rootVector.add(new DERSequence(timeCreateSequence));
        //  Make "timeModify" node
        timeModifySequence = new ASN1EncodableVector();
        timeModifyDescription = new DEROctetString("timeModify".getBytes());
        timeModifySequence.add(timeModifyDescription);
        timeModifySet = new DERSet(new DEROctetString(time.getTimeString().getBytes()));
        timeModifySequence.add(timeModifySet);
        rootVector.add(new DERSequence(timeModifySequence));
        //  Make "owner" node
        ownerSequence = new ASN1EncodableVector();
        ownerDescription = new DEROctetString("owner".getBytes());
        ownerSequence.add(ownerDescription);
        // The owner value comes from userSubject, which is set only in createPkcs10Requests; this
        // method must run after it or this line fails on a null subject.
        ownerData = new DEROctetString(userSubject.toString().getBytes());
        ownerSet = new DERSet(ownerData);
        ownerSequence.add(ownerSet);
        rootVector.add(new DERSequence(ownerSequence));

        // The same encoded bytes are written to CA, MY and ROOT, so the three first-level nodes
        // are identical.
        resultBytes = new DERSequence(rootVector).getDEREncoded();
        // Save
        //  Save first CA node
        fileHelper.saveData(resultBytes, directoryPath + "/CA/CA");
        //  Save first MY node
        fileHelper.saveData(resultBytes, directoryPath + "/MY/MY");
        //  Save first ROOT node
        fileHelper.saveData(resultBytes, directoryPath + "/ROOT/ROOT");
    }

    /**
     * Create second section of storage (MY.{C}, ROOT.{C}).
     * Client and CA server country.
     */
    private void createSecondNodes() {
        ASN1EncodableVector rootVector;
        byte[] resultBytes;

        rootVector = createCommon(country);
        resultBytes = new DERSequence(rootVector).getDEREncoded();
        // Save second MY node (client country)
        fileHelper.saveData(resultBytes, directoryPath + "/MY/MY." + country);
        // With a CA country of KZ this writes ROOT/ROOT.KZ. The MY side uses the country argument
        // instead, so the MY and ROOT paths can differ.
        rootVector = createCommon(caSubject.getValues(X509Name.C).firstElement().toString());
        resultBytes = new DERSequence(rootVector).getDEREncoded();
        // Save second ROOT node (CA server country)
        fileHelper.saveData(resultBytes, directoryPath + "/ROOT/ROOT." + caSubject.getValues(X509Name.C).firstElement().toString());
    }

    /**
     * Create third section of storage (MY.{C}.{O}, ROOT.{C}.{O}).
     * Client and CA server organization.
     */
    private void createThirdNodes() {
        ASN1EncodableVector rootVector;
        byte[] resultBytes;

        rootVector = createCommon(organization);
        resultBytes = new DERSequence(rootVector).getDEREncoded();
        // Save third MY node (client organization)
        fileHelper.saveData(resultBytes, directoryPath + "/MY/MY." + country + "." + organization);
        rootVector = createCommon(caSubject.getValues(X509Name.O).firstElement().toString());
        resultBytes = new DERSequence(rootVector).getDEREncoded();
        // Save third ROOT node (CA server organization)
        fileHelper.saveData(resultBytes, directoryPath + "/ROOT/ROOT." + caSubject.getValues(X509Name.C).firstElement().toString() + "."
                + caSubject.getValues(X509Name.O).firstElement().toString());

    }

    /**
     * Create fourth section of storage (MY.{C}.{O}.{CN}, ROOT.{C}.{O}.{CN}).
     * Client and CA server names.
     *
     * @param issuedCertificates  client certificates from server response.
     */
    private void createFourthNodes(List<byte[]> issuedCertificates) {
        byte[] resultBytes;

        // issuedCertificates must hold at least two entries, exchange then sign; with fewer,
        // get(1) throws IndexOutOfBoundsException.
        resultBytes = createFourthMyNode(commonName, issuedCertificates);
        // Save fourth MY node (client name)
        fileHelper.saveData(resultBytes, directoryPath + "/MY/MY." + country + "." + organization + "." + commonName);
        resultBytes = createFourthRootNode();
        // Save fourth ROOT node (CA server name)
        fileHelper.saveData(resultBytes, directoryPath + "/ROOT/ROOT." + caSubject.getValues(X509Name.C).firstElement().toString()
                + "." + caSubject.getValues(X509Name.O).firstElement().toString() + "." + caSubject.getValues(X509Name.CN).firstElement().toString());
    }

    /**
     * Create fourth section node MY.{C}.{O}.{CN}.
     * Client node.
     *
     * @param cn                  user CN.
     * @param issuedCertificates  client certificates from server response.
     */
    private byte[] createFourthMyNode(String cn, List<byte[]> issuedCertificates) {
        // Convert sign and exchange certificates to X509Certificate
        X509Certificate userExchX509cert = null;
        X509Certificate userSignX509cert = null;

        try {
            X509InstanceGetter x509InstanceGetter = new X509InstanceGetter();
            // Index 0 is read as the exchange certificate and index 1 as the sign certificate; any
            // further entries are ignored.
            userExchX509cert = x509InstanceGetter.getX509CertificateInstance(issuedCertificates.get(0));
            userSignX509cert = x509InstanceGetter.getX509CertificateInstance(issuedCertificates.get(1));
        } catch (CertificateException certificateException) {
            throw new RuntimeException("Error load certificate", certificateException);
        } catch (NoSuchProviderException noSuchProviderException) {
            throw new RuntimeException("Error load certificate. Provider not found", noSuchProviderException);
        }
        ASN1EncodableVector rootVector = createCommon(cn);
        ASN1EncodableVector certificateSequence;
        DEROctetString certificateDescription;
        DERSet userCertificateSet;
        //  Make  "userCertificate" node
        certificateSequence = new ASN1EncodableVector();
        certificateDescription = new DEROctetString("userCertificate".getBytes());
        certificateSequence.add(certificateDescription);
        DEREncodableVector certificateList = new DEREncodableVector();
        // Every multi-valued field below lists exchange first and sign second, so entries at the
        // same position describe the same certificate.
        certificateList.add(new DEROctetString(issuedCertificates.get(0)));
        certificateList.add(new DEROctetString(issuedCertificates.get(1)));
        // BERSet keeps the order (DERSet would sort); inside a DERSequence it is written in DER form.
        userCertificateSet = new BERSet(certificateList);
        certificateSequence.add(userCertificateSet);
        rootVector.add(new DERSequence(certificateSequence));
        //  Make  "serialNumber" node
        ASN1EncodableVector serialNumberSequence;
        DEROctetString serialNumberDescription;
        DERSet userSerialNumberSet;
        serialNumberSequence = new ASN1EncodableVector();
        serialNumberDescription = new DEROctetString("serialNumber".getBytes());
        serialNumberSequence.add(serialNumberDescription);
        CertificateFieldsResolver certificateFieldsResolver = new CertificateFieldsResolver();
        DEREncodableVector serialNumberList = new DEREncodableVector();
        byte[] serialNumber;

        serialNumber = (byte[]) certificateFieldsResolver.getSerialNumber(userExchX509cert, CertificateFieldsResolver.FORMAT_BYTES);

        serialNumberList.add(new DEROctetString(serialNumber));
        serialNumber = (byte[]) certificateFieldsResolver.getSerialNumber(userSignX509cert, CertificateFieldsResolver.FORMAT_BYTES);

        serialNumberList.add(new DEROctetString(serialNumber));

        userSerialNumberSet = new BERSet(serialNumberList);
        serialNumberSequence.add(userSerialNumberSet);
        rootVector.add(new DERSequence(serialNumberSequence));
        //  Make  "validityFrom" node
        ASN1EncodableVector validityFromSequence;
        DEROctetString validityFromDescription;
        DERSet validityFromSet;
        DERGeneralizedTime validityFrom;
        validityFromSequence = new ASN1EncodableVector();
        validityFromDescription = new DEROctetString("validityFrom".getBytes());
        validityFromSequence.add(validityFromDescription);
        DEREncodableVector validityFromList = new DEREncodableVector();
        // Dates are stored as GeneralizedTime string bytes inside an octet string, not as an ASN.1
        // time value.
        validityFrom = new DERGeneralizedTime(userExchX509cert.getNotBefore());
        validityFromList.add(new DEROctetString(validityFrom.getTimeString().getBytes()));
        validityFrom = new DERGeneralizedTime(userSignX509cert.getNotBefore());
        validityFromList.add(new DEROctetString(validityFrom.getTimeString().getBytes()));
        validityFromSet = new BERSet(validityFromList);
        validityFromSequence.add(validityFromSet);
        rootVector.add(new DERSequence(validityFromSequence));
        //  Make  "validityTo" node
        ASN1EncodableVector validityToSequence;
        DEROctetString validityToDescription;
        DERSet validityToSet;
        DERGeneralizedTime validityTo;
        validityToSequence = new ASN1EncodableVector();
        validityToDescription = new DEROctetString("validityTo".getBytes());
        validityToSequence.add(validityToDescription);
        DEREncodableVector validityToList = new DEREncodableVector();
        validityTo = new DERGeneralizedTime(userExchX509cert.getNotAfter());
        validityToList.add(new DEROctetString(validityTo.getTimeString().getBytes()));
        validityTo = new DERGeneralizedTime(userSignX509cert.getNotAfter());
        validityToList.add(new DEROctetString(validityTo.getTimeString().getBytes()));
        validityToSet = new BERSet(validityToList);
        validityToSequence.add(validityToSet);
        rootVector.add(new DERSequence(validityToSequence));
        //  Make  "keyOID" node
        ASN1EncodableVector keyOIDSequence;
        DEROctetString keyOIDDescription;
        DERSet keyOIDSet;
        keyOIDSequence = new ASN1EncodableVector();
        keyOIDDescription = new DEROctetString("keyOID".getBytes());
        keyOIDSequence.add(keyOIDDescription);
        DEREncodableVector keyOIDList = new DEREncodableVector();
        // The stored value is the algorithm name reported by the public key, as bytes.
        keyOIDList.add(new DEROctetString(userExchX509cert.getPublicKey().getAlgorithm().getBytes()));
        keyOIDList.add(new DEROctetString(userSignX509cert.getPublicKey().getAlgorithm().getBytes()));
        keyOIDSet = new BERSet(keyOIDList);
        keyOIDSequence.add(keyOIDSet);
        rootVector.add(new DERSequence(keyOIDSequence));

        return new DERSequence(rootVector).getDEREncoded();
    }

    /**
     * Create fourth section node ROOT.{C}.{O}.{CN}.
     * CA server node.
     */
    private byte[] createFourthRootNode() {
        ASN1EncodableVector rootVector;
        ASN1EncodableVector certificateSequence;
        DEROctetString certificateDescription;
        DERSet certificateSet;
        ASN1EncodableVector serialNumberSequence;
        DEROctetString serialNumberDescription;
        DERSet serialNumberSet;
        ASN1EncodableVector validityFromSequence;
        DEROctetString validityFromDescription;
        DERSet validityFromSet;
        DERGeneralizedTime validityFrom;
        ASN1EncodableVector validityToSequence;
        DEROctetString validityToDescription;
        DERSet validityToSet;
        DERGeneralizedTime validityTo;
        ASN1EncodableVector keyOIDSequence;
        DEROctetString keyOIDDescription;
        DERSet keyOIDSet;
        byte[] serialNumber;

        rootVector = createCommon(caSubject.getValues(X509Name.CN).firstElement().toString());
        //  Make  "CACertificate" node
        certificateSequence = new ASN1EncodableVector();
        certificateDescription = new DEROctetString("CACertificate".getBytes());
        certificateSequence.add(certificateDescription);
        certificateSet = new DERSet(new DEROctetString(caCertificateAsBytes));
        certificateSequence.add(certificateSet);
        rootVector.add(new DERSequence(certificateSequence));
        //  Make  "serialNumber" node
        serialNumberSequence = new ASN1EncodableVector();
        serialNumberDescription = new DEROctetString("serialNumber".getBytes());
        serialNumberSequence.add(serialNumberDescription);
        CertificateFieldsResolver certificateFieldsResolver = new CertificateFieldsResolver();
        serialNumber = (byte[]) certificateFieldsResolver.getSerialNumber(caCertificate, CertificateFieldsResolver.FORMAT_BYTES);
        serialNumberSet = new DERSet(new DEROctetString(serialNumber));
        serialNumberSequence.add(serialNumberSet);
        rootVector.add(new DERSequence(serialNumberSequence));
        //  Make  "validityFrom" node
        validityFromSequence = new ASN1EncodableVector();
        validityFromDescription = new DEROctetString("validityFrom".getBytes());
        validityFromSequence.add(validityFromDescription);
        validityFrom = new DERGeneralizedTime(caCertificate.getNotBefore());
        validityFromSet = new DERSet(new DEROctetString(validityFrom.getTimeString().getBytes()));
        validityFromSequence.add(validityFromSet);
        rootVector.add(new DERSequence(validityFromSequence));
        //  Make  "validityTo" node
        validityToSequence = new ASN1EncodableVector();
        validityToDescription = new DEROctetString("validityTo".getBytes());
        validityToSequence.add(validityToDescription);
        validityTo = new DERGeneralizedTime(caCertificate.getNotAfter());
        validityToSet = new DERSet(new DEROctetString(validityTo.getTimeString().getBytes()));
        validityToSequence.add(validityToSet);
        rootVector.add(new DERSequence(validityToSequence));
        //  Make  "keyOID" node
        keyOIDSequence = new ASN1EncodableVector();
        keyOIDDescription = new DEROctetString("keyOID".getBytes());
        keyOIDSequence.add(keyOIDDescription);
        keyOIDSet = new DERSet(new DEROctetString(caCertificate.getPublicKey().getAlgorithm().getBytes()));
        keyOIDSequence.add(keyOIDSet);
        rootVector.add(new DERSequence(keyOIDSequence));

        return new DERSequence(rootVector).getDEREncoded();
    }

    /**
     * Form user distinguished name from its parts.
     *
     * @param c   Subject DN country.
     * @param o   Subject DN organization name.
     * @param cn  Subject common name.
     */
    private X509Name formDn(String c, String o, String cn) {
        Hashtable<DERObjectIdentifier, String> attributes;
        Vector<DERObjectIdentifier> vector;
        attributes = new Hashtable<>();
        // Hashtable rejects null values, so a null country, organization or common name throws
        // NullPointerException here.
        attributes.put(X509Name.C, c);
        attributes.put(X509Name.O, o);
        attributes.put(X509Name.CN, cn);
        vector = new Vector<>();
        // The vector fixes the RDN order as C, O, CN; the table only supplies the values.
        vector.add(X509Name.C);
        vector.add(X509Name.O);
        vector.add(X509Name.CN);
        return new X509Name(vector, attributes);
    }

    /**
     * Common section creator. Create "cn", "timeCreate", "timeModify" nodes
     * shared by the storage nodes.
     *
     * @param cn  common name value
     * @return    ASN1EncodableVector with common data.
     */
    private ASN1EncodableVector createCommon(String cn) {
        ASN1EncodableVector rootVector;
        ASN1EncodableVector cnSequence;
        DEROctetString cnDescription;
        DERSet cnSet;
        ASN1EncodableVector timeCreateSequence;
        DEROctetString timeCreateDescription;
        DERSet timeCreateSet;
        ASN1EncodableVector timeModifySequence;
        DEROctetString timeModifyDescription;
        DERSet timeModifySet;
        DERGeneralizedTime time;

        // Each call takes its own time, so nodes built in separate calls can carry different
        // timestamps; within one node, timeCreate equals timeModify.
        time = new DERGeneralizedTime(new Date());
        rootVector = new ASN1EncodableVector();
        //  Make "cn" node
        cnSequence = new ASN1EncodableVector();
        cnDescription = new DEROctetString("cn".getBytes());
        cnSequence.add(cnDescription);
        // cn must not be null. getBytes uses the platform default charset here and in the other
        // nodes, so the stored bytes of non-ASCII values depend on it.
        cnSet = new DERSet(new DEROctetString(cn.getBytes()));
        cnSequence.add(cnSet);
        rootVector.add(new DERSequence(cnSequence));
        //  Make "timeCreate" node
        timeCreateSequence = new ASN1EncodableVector();
        timeCreateDescription = new DEROctetString("timeCreate".getBytes());
        timeCreateSequence.add(timeCreateDescription);
        timeCreateSet = new DERSet(new DEROctetString(time.getTimeString().getBytes()));
        timeCreateSequence.add(timeCreateSet);
        rootVector.add(new DERSequence(timeCreateSequence));
        //  Make "timeModify" node
        timeModifySequence = new ASN1EncodableVector();
        timeModifyDescription = new DEROctetString("timeModify".getBytes());
        timeModifySequence.add(timeModifyDescription);
        timeModifySet = new DERSet(new DEROctetString(time.getTimeString().getBytes()));
        timeModifySequence.add(timeModifySet);
        rootVector.add(new DERSequence(timeModifySequence));
        return rootVector;
    }

    /**
     * Run creation of GDMS keys storage.
     *
     * @param args  String[] with arguments of tool:
     *              1) path for directory with storage of key formats.
     *              2) client subject C.
     *              3) client subject O.
     *              4) client subject CN.
     *              5) path for root CA certificate.
     *              6) URL of CA server.
     *              7) CA server RA profile.
     */
    public void process(String[] args) {
        List<byte[]> pkcs10Requests;
        List<byte[]> pkcs7Requests;

        // Initialization
        init(args);

        // Create user PKCS#10 exchange and sign requests
        pkcs10Requests = createPkcs10Requests();

        // Sign PKCS#10 requests to PKCS#7
        pkcs7Requests = createPkcs7Requests(pkcs10Requests);

        // Send PKCS#7 requests for issue X.509 certificates
        issuedCertificates = sendRequests(pkcs7Requests);

        // Create the four sections of file system storage
        createFirstNodes();
        // The levels are built in order, and each file name extends the one above. All of them are
        // written only after the certificates are issued.
        createSecondNodes();
        createThirdNodes();
        createFourthNodes(issuedCertificates);
    }

    /**
     * Returns null before process reaches sendRequests. The field's own list is returned, so
     * changes made by the caller affect it.
     */
    public List<byte[]> getIssuedCertificates() {
        return issuedCertificates;
    }

}
