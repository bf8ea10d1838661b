/*
 * Reads and writes a container that starts with the "Tbz+" marker, a 48-byte CRC-protected header,
 * a CP1251 title (memo) and a run of file records. The parsing constructor walks an existing byte
 * array. It sets aside two specially named CMS records, the enveloped data holding recipient keys
 * and the signature, and concatenates the stored bytes of all other files as the signed content.
 * The building constructor prepares a session key for the recipients, after which addVistaFile
 * compresses and encrypts each payload, and generateVistaMessage signs and lays out the whole
 * message. Readers test the archType bits with isMessageType to choose getFile or
 * getDecryptedFile.
 */
package kz.prilano.vista;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kz.prilano.asn1.ASN1EncodableVector;
import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.ASN1Sequence;
import kz.prilano.asn1.DERGeneralizedTime;
import kz.prilano.asn1.DERObjectIdentifier;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.DERSet;
import kz.prilano.asn1.cms.Attribute;
import kz.prilano.asn1.cms.AttributeTable;
import kz.prilano.asn1.x509.X509Name;
import kz.prilano.cms.CMSException;
import kz.prilano.cms.CMSProcessableByteArray;
import kz.prilano.cms.CMSSignedDataGenerator;
import kz.prilano.cms.CMSVistaEnvelopedData;
import kz.prilano.cms.CMSVistaSignedDataGenerator;
import kz.prilano.cms.Pkcs7Data;
import kz.prilano.cms.SignerInformation;
import kz.prilano.core.UtilCM;
import kz.prilano.hash.GOST3411Digest;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.tumarcsp.LibraryWrapper;

import org.itadaki.bzip2.BZip2InputStream;
import org.itadaki.bzip2.BZip2OutputStream;

public class VistaMessage {

    private byte[] magic;                       // "Tbz+" - 4b
    private int headCRC;                        // 4b
    private short headSize;                     // 2b
    private short dHeadSize;                    // 2b
    private short fHeadSize;                    // 2b
    private byte hostOS;                        // 1b
    private byte archType;                      // 1b
    private int dCount;                         // 4b
    private int fCount;                         // 4b
    private int time;                           // 4b
    private int memoSize;                       // 4b
    private int memoCRC;                        // 4b
    private int cmsEnvpSize;                    // 4b
    private int cmsSignSize;                    // 4b
    private byte priority;                      // 1b
    private byte reservB;                       // 1b
    private short reservW;                      // 2b
    private byte[] body;                        // message
    private byte[] memo;
    /**
     * Offset where the fixed header ends, set only by the parsing constructor; the field sizes
     * noted above add up to 48, so a valid header gives 48.
     */
    private int hSize;
    /**
     * Fixed prefix that compressData output begins with; addVistaFile strips it before encryption
     * and unpackData puts it back before decompression, so each stored file is that many bytes
     * shorter.
     */
    private static byte[] bzip2Header = new byte[] {66, 90, 104, 57, 49, 65, 89, 38, 83, 89};
    /**
     * Holds only payload files; the enveloped-data and signature records never enter this list, so
     * indexes passed to getFile and getVistaFileName count payloads only.
     */
    private ArrayList<VistaFile> vistaFiles = new ArrayList<>();
    private CMSVistaEnvelopedData envelopedData;
    private Pkcs7Data cmsSigned;


    /**
     * Fields are read in the exact order and widths of the header, each advancing curr, so any
     * change in layout must be mirrored in generateVistaMessage.
     */
    public VistaMessage(byte[] body) throws IOException, CMSException, NoSuchProviderException, NoSuchAlgorithmException,
            CertificateException {
        int curr = 0;
        this.body = body;
        magic = UtilCM.copyByte(body, curr, 4);
        curr+=4;
        if (!(new String(magic).equals("Tbz+")))
            throw new VistaException("Not vista message");
        headCRC = UtilCM.byteToInt(body, curr, LibraryWrapper.SUN_CPU_ENDIAN);
        curr+=4;
        headSize = UtilCM.byteToShort(body, curr, LibraryWrapper.SUN_CPU_ENDIAN);
        curr+=2;
        dHeadSize = UtilCM.byteToShort(body, curr, LibraryWrapper.SUN_CPU_ENDIAN);
        curr+=2;
        fHeadSize = UtilCM.byteToShort(body, curr, LibraryWrapper.SUN_CPU_ENDIAN);
        curr+=2;
        hostOS = body[curr];
        curr++;
        archType = body[curr];
        curr++;
        dCount = UtilCM.byteToInt(body, curr, LibraryWrapper.SUN_CPU_ENDIAN);
        curr+=4;
        fCount = UtilCM.byteToInt(body, curr, LibraryWrapper.SUN_CPU_ENDIAN);
        curr+=4;
        time = UtilCM.byteToInt(body, curr, LibraryWrapper.SUN_CPU_ENDIAN);
        curr+=4;
        memoSize = UtilCM.byteToInt(body, curr, LibraryWrapper.SUN_CPU_ENDIAN);
        curr+=4;
        memoCRC = UtilCM.byteToInt(body, curr, LibraryWrapper.SUN_CPU_ENDIAN);
        curr+=4;
        cmsEnvpSize = UtilCM.byteToInt(body, curr, LibraryWrapper.SUN_CPU_ENDIAN);
        curr+=4;
        cmsSignSize = UtilCM.byteToInt(body, curr, LibraryWrapper.SUN_CPU_ENDIAN);
        curr+=4;
        priority = body[curr];
        curr++;
        reservB = body[curr];
        curr++;
        reservW = UtilCM.byteToShort(body, curr, LibraryWrapper.SUN_CPU_ENDIAN);
        curr+=2;
        hSize = curr;

        // The header CRC covers everything after the marker and the CRC field itself; with hSize
        // 48 that is bytes 8 to 47, 40 bytes, matching the range generateVistaMessage hashes.
        if (UtilCM.calcCRC(UtilCM.copyByte(body, 8, hSize-8)) != headCRC)
            throw new VistaException("Vista message corrupted");

        // Rejects a negative size or one larger than the bytes left, so copyByte never reads past
        // the array.
        if (memoSize < 0 || memoSize > body.length - curr)
            throw new VistaException("Vista message corrupted");
        memo = UtilCM.copyByte(body, curr, memoSize);
        curr += memoSize;
        if (UtilCM.calcCRC(UtilCM.copyByte(memo, 0, memo.length)) != memoCRC)
            throw new VistaException("Vista message corrupted");


        byte[] signedData = null;
        byte[] data = null;

        // Records are read back to back; each VistaFile reports its full record length through
        // getBlobSize, which moves curr to the next record.
        for(int i = 0; i < fCount; i++) {
            if (curr >= body.length)
                throw new VistaException("Vista message corrupted");
            VistaFile vistaFile = new VistaFile(body, curr);
            if (vistaFile.getFileName().equals("$$CMSEnvp$$.cms")) {
                envelopedData = new CMSVistaEnvelopedData(vistaFile.getFile());
                curr += vistaFile.getBlobSize();
            } else if (vistaFile.getFileName().equals("$$CMSSign$$.cms")) {
                signedData = vistaFile.getFile();
                curr += vistaFile.getBlobSize();
            } else {
                vistaFiles.add(vistaFile);
                curr += vistaFile.getBlobSize();
                if (data == null)
                    data = vistaFile.getFile();
                else
                    data = UtilCM.concat(data, vistaFile.getFile());
            }
        }

        // The signature object is built after the loop so that the content passed to it holds
        // every payload file, whatever position the signature record had among them.
        if (signedData != null)
            cmsSigned = new Pkcs7Data(signedData, data);
    }

    public VistaMessage(String title, byte priority, List<X509Certificate> recipientsCertsList,
                         PrivateKey privateKey) {
        try {
            // CP1251 is also the charset getTitleMessage decodes with, so a title survives the
            // round trip only if its characters exist in that code page.
            memo = title.getBytes("CP1251");
            memoCRC = UtilCM.calcCRC(memo);
            memoSize = memo.length;
            this.priority = priority;
            headSize = VistaConstants.VISTA_HEADER_SIZE;
            dHeadSize = 24;
            fHeadSize = VistaConstants.FILE_HEADER_SIZE;
            hostOS = 0x02;
            dCount = 0;
            fCount = 0;
            // Seconds since the epoch, narrowed to int to fit the 4-byte header field.
            time = (int)(System.currentTimeMillis() / 1000);
            archType = 0x13;
            envelopedData = new CMSVistaEnvelopedData();
            // The cast throws ClassCastException for any other key type; the session key created
            // here is what addVistaFile encrypts with.
            envelopedData.genSessionKey((JCEECPrivateKey) privateKey);
            for (X509Certificate recipientCert : recipientsCertsList) {
                envelopedData.addKeyRecipient(recipientCert);
            }
            reservW = 0;
            reservB = 0;
        } catch (UnsupportedEncodingException e) {
            throw new VistaException(e);
        }
    }


    /**
     * Needs the building constructor, since it relies on the session key set up there; files added
     * here are written only when generateVistaMessage runs afterwards.
     */
    public void addVistaFile(String fileName, byte[] blob) {
        boolean isArch = true;
        byte[] data = null;
        byte[] bzip2 = compressData(blob);
        // compressData returns null only after an IOException; the file is then stored raw and
        // flagged as not archived, so readers skip decompression.
        if (bzip2 == null) {
            isArch = false;
            data = UtilCM.copyByte(blob, 0, blob.length);
        } else
            data = UtilCM.copyByte(bzip2, bzip2Header.length, bzip2.length-bzip2Header.length);
        byte[] crpData = envelopedData.cryptText(data);
        // Both the pre-encryption length and the original length travel with the record, alongside
        // the encrypted bytes.
        VistaFile vistaFile = new VistaFile(fileName, crpData, data.length, blob.length, isArch);
        vistaFiles.add(vistaFile);
        fCount++;
    }


    /**
     * Every failure, including an unsigned message or a null signature object, reaches the caller
     * as a VistaException wrapping the cause.
     */
    public boolean verifySign(X509Certificate cert) {
        boolean ret = false;
        try {
            if (!isMessageType(VistaConstants.TYPE_ARCH_SIGNED))
                throw new VistaException("Message not signed");
            ret = cmsSigned.verify(cert);
        } catch (Exception e) {
            throw new VistaException(e);
        }
        return (ret);
    }


    public SignerInformation getSignerInfo() {
        if (isMessageType(VistaConstants.TYPE_ARCH_SIGNED))
            return cmsSigned.getSignerInformation();
        else
            throw new VistaException("Message not signed");
    }


    /**
     * The sender name is read from a private signed attribute that generateVistaMessage fills from
     * the signer certificate's subject; a missing or malformed attribute yields null rather than
     * an exception.
     */
    public X509Name getSignSenderName() {
        if (isMessageType(VistaConstants.TYPE_ARCH_SIGNED)) {
            ASN1InputStream asn1InputStream = null;
            try {
                byte[] name = cmsSigned.getAttributeByOid("1.3.6.1.4.1.6801.2.8");
                asn1InputStream = new ASN1InputStream(name);
                return new X509Name((ASN1Sequence)asn1InputStream.readObject());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (asn1InputStream != null) {
                    try {
                        asn1InputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            throw new VistaException("Message not signed");
        }
    }


    public int getVistaFileCount() {
        return vistaFiles.size();
    }


    public String getVistaFileName(int indx) {
        return vistaFiles.get(indx).getFileName();
    }


    public String getTitleMessage() throws UnsupportedEncodingException {
        return new String(memo, "CP1251");
    }


    /**
     * If the input is 10 bytes or shorter, or lacks the prefix, the prefix is prepended so the
     * decoder sees a complete stream; data that already starts with it is left as is.
     */
    private byte[] unpackData(byte[] data) {
        byte[] ret = null;
        ByteArrayInputStream bais = null;
        BZip2InputStream bZip2InputStream = null;
        int bytesAll = 0;
        ArrayList<byte[]> bytes = new ArrayList<>();
        try {
            if (data.length <= bzip2Header.length) {
                data = UtilCM.concat(bzip2Header, data);
            } else if (!Arrays.equals(bzip2Header, UtilCM.copyByte(data, 0, bzip2Header.length))) {
                data = UtilCM.concat(bzip2Header, data);
            }
            bais = new ByteArrayInputStream(data);
            bZip2InputStream = new BZip2InputStream(bais, false);
            // Output is gathered in 512 KB chunks and joined only at the end; for example, reads
            // of 524288 and 1000 bytes produce a 525288-byte array.
            byte[] decoded = new byte[512*1024];
            int bytesRead;
            try {
                while ((bytesRead = bZip2InputStream.read(decoded)) != -1) {
                    bytes.add(UtilCM.copyByte(decoded, 0, bytesRead));
                    bytesAll += bytesRead;
                }
            } catch (Exception e) {
                // нет смысла падать если что-то не так, нужно просто вернуть прочитанное
             }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bais != null)
                try {
                    bais.close();
                } catch (IOException e) {
                }
            if (bZip2InputStream != null)
                try {
                    bZip2InputStream.close();
                } catch (IOException e) {
                }
            // Assembly runs in finally, so the caller gets whatever was decoded before an error,
            // possibly an empty array.
            ret = new byte[bytesAll];
            int sz = 0;
            for (byte[] aByte : bytes) {
                System.arraycopy(aByte, 0, ret, sz, aByte.length);
                sz += aByte.length;
            }
        }
        return ret;
    }


    /**
     * Returns the whole compressed stream, prefix included, or null if writing fails; finish must
     * run before toByteArray or the tail of the stream would be missing.
     */
    public byte[] compressData(byte[] data) {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        BZip2OutputStream bzos = null;
        try {
            int bufferSize = 512 * 1024;
            is = new BufferedInputStream(new ByteArrayInputStream(data));
            baos = new ByteArrayOutputStream(bufferSize);
            bzos = new BZip2OutputStream(baos);
            byte[] encoded = new byte[bufferSize];
            int bytesRead = 0;
            while ((bytesRead = is.read(encoded)) != -1) {
                bzos.write(encoded, 0, bytesRead);
            }
            bzos.finish();
            return baos.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
            if (baos != null)
                try {
                    baos.close();
                } catch (IOException e) {
                }
            if (bzos != null)
                try {
                    bzos.close();
                } catch (IOException e) {
                }
        }
    }


    /**
     * The CRC is checked against the stored bytes before anything else; any failure, including the
     * checks below, surfaces as one VistaException with a generic message.
     */
    public byte[] getFile(int indx) {
        byte[] ret = null;
        try {
            VistaFile vistaFile = vistaFiles.get(indx);
            if (!vistaFile.checkCRC(vistaFile.getFile()))
                throw new VistaException("File '" + vistaFile.getFileName() + "' is corrupted");
            if (isMessageType(VistaConstants.TYPE_ARCH_ENCRYPT))
                throw new VistaException("File encrypted. Use getDecryptedFile");
            ret = vistaFile.getFile();
            if (vistaFile.isArchFile()) {
                ret = unpackData(ret);
            }
        } catch (Exception e) {
            throw new VistaException("Error decrypt file");
        }
        return ret;
    }


    /**
     * Mirror of getFile for encrypted messages: decrypts with a key from the store, using the
     * sender's exchange certificate, then decompresses if the record is flagged as archived.
     */
    public byte[] getDecryptedFile(KeyStore store, String pass, X509Certificate exchSenderCert, int indx) {
        byte[] ret = null;
        try {
            VistaFile vistaFile = vistaFiles.get(indx);
            if (!vistaFile.checkCRC(vistaFile.getFile()))
                throw new VistaException("File '"+vistaFile.getFileName()+"' is corrupted");
            if (!isMessageType(VistaConstants.TYPE_ARCH_ENCRYPT)) {
                throw new VistaException("File not encrypted. Use getFile");
            }
            ret = envelopedData.decryptText(store, pass, vistaFile.getFile(), exchSenderCert);
            if (vistaFile.isArchFile()) {
                ret = unpackData(ret);
            }
        } catch (Exception e) {
            throw new VistaException("Error decrypt file");
        }
        return ret;
    }


    /**
     * True when at least one bit of type is set in archType, so a combined mask matches if any of
     * its bits is present.
     */
    public boolean isMessageType(byte type) {
        return !((archType & type) == 0);
    }


    /**
     * Call after all addVistaFile calls; it signs the stored file bytes and returns the complete
     * message laid out as header, memo, payload files, enveloped data, then signature.
     */
    public byte[] generateVistaMessage(PrivateKey signerKey, X509Certificate signSenderCert, X509Certificate exchSenderCert) {
        byte[] blob = null;
        ByteArrayInputStream bis = null;
        byte[] data = null;
        int flSize = 0;
        try {
            byte[] hash = new byte[32];
            GOST3411Digest gost3411Digest = new GOST3411Digest();
            // The 32-byte GOST 34.11 digest and the concatenated content both use the stored,
            // already encrypted bytes, the same bytes the parser concatenates for verification.
            for (VistaFile vistaFile : vistaFiles) {
                flSize += vistaFile.getBlobSize();
                gost3411Digest.update(vistaFile.getFile(), 0, vistaFile.getFile().length);
                if (data == null)
                    data = vistaFile.getFile();
                else
                    data = UtilCM.concat(data, vistaFile.getFile());
            }
            gost3411Digest.doFinal(hash, 0);

            byte[] cmsEnvData = envelopedData.generateEnvelopedData(exchSenderCert, false).getDEREncoded();
            VistaFile vsEnvData = new VistaFile(cmsEnvData, false);
            cmsEnvpSize = vsEnvData.getBlobSize();

            CMSVistaSignedDataGenerator gen = new CMSVistaSignedDataGenerator();
            ASN1EncodableVector attr = new ASN1EncodableVector();
            attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.4"),
                    new DERSet(new DEROctetString(hash))));
            attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.5"), new DERSet(new DERGeneralizedTime(new Date()))));
            // Puts the signer certificate's subject into the private attribute that
            // getSignSenderName reads back.
            attr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.8"), new DERSet(new X509Name(signSenderCert.getSubjectDN().getName()))));
            attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.3"), new DERSet(new DERObjectIdentifier("1.2.840.113549.1.7.1"))));
            AttributeTable attributeTable = new AttributeTable(attr);
            gen.addSigner(signerKey, signSenderCert, CMSSignedDataGenerator.DIGEST_GOST3411G, attributeTable, null);
            // Counts every payload file plus the two CMS records written after them, matching the
            // number of records the parsing loop will read.
            fCount = vistaFiles.size() + 2;  /* sign + envp */

            CMSProcessableByteArray content = new CMSProcessableByteArray(data);
            // The content is passed with false, and the parsing constructor hands the concatenated
            // file bytes to Pkcs7Data separately.
            byte[] cmsSignData = gen.generate(content, false, GammaTechProvider.PROVIDER_NAME).getEncoded();
            VistaFile vsSignData = new VistaFile(cmsSignData, true);
            cmsSignSize = vsSignData.getBlobSize();

            blob = new byte[VistaConstants.VISTA_HEADER_SIZE+memo.length+flSize+cmsSignSize+cmsEnvpSize];
            // The header is first written with a zeroed CRC field; the CRC is computed over the
            // finished bytes 8 to 47 and then stored at offset 4.
            headCRC = 0;  // после генерации head можно посчитать CRC
            int sz = 0;
            System.arraycopy("Tbz+".getBytes(), 0, blob, sz, "Tbz+".getBytes().length);
            sz += "Tbz+".getBytes().length;
            sz += 4;  // поле под CRC оставляем и пока заполняем нулями
            System.arraycopy(UtilCM.shortToByte(headSize, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 2);
            sz += 2;
            System.arraycopy(UtilCM.shortToByte(dHeadSize, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 2);
            sz += 2;
            System.arraycopy(UtilCM.shortToByte(fHeadSize, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 2);
            sz += 2;
            blob[sz] = hostOS;
            sz++;
            blob[sz] = archType;
            sz++;
            System.arraycopy(UtilCM.intToByte(dCount, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4);
            sz += 4;
            System.arraycopy(UtilCM.intToByte(fCount, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4);
            sz += 4;
            System.arraycopy(UtilCM.intToByte(time, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4);
            sz += 4;
            System.arraycopy(UtilCM.intToByte(memoSize, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4);
            sz += 4;
            System.arraycopy(UtilCM.intToByte(memoCRC, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4);
            sz += 4;
            System.arraycopy(UtilCM.intToByte(cmsEnvData.length, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4);
            sz += 4;
            System.arraycopy(UtilCM.intToByte(cmsSignData.length, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4);
            sz += 4;
            blob[sz] = priority;
            sz++;
            blob[sz] = reservB;
            sz++;
            System.arraycopy(UtilCM.shortToByte(reservW, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 2);
            sz += 2;

            headCRC = UtilCM.calcCRC(UtilCM.copyByte(blob, 8, 40));
            System.arraycopy(UtilCM.intToByte(headCRC, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, 4, 4);

            System.arraycopy(memo, 0, blob, sz, memo.length);
            sz += memo.length;

            for (VistaFile vistaFile : vistaFiles) {
                byte[] vistaFileData = vistaFile.getEncoded();
                System.arraycopy(vistaFileData, 0, blob, sz, vistaFileData.length);
                sz += vistaFileData.length;
            }
            byte[] vsEnvBlob = vsEnvData.getEncoded();
            System.arraycopy(vsEnvBlob, 0, blob, sz, vsEnvBlob.length);
            sz += vsEnvBlob.length;
            byte[] vsSignBlob = vsSignData.getEncoded();
            System.arraycopy(vsSignBlob, 0, blob, sz, vsSignBlob.length);
            sz += vsSignBlob.length;
        } catch (CertificateEncodingException e) {
            throw new VistaException(e);
        } catch (IOException e) {
            throw new VistaException(e);
        } catch (CertificateException e) {
            throw new VistaException(e);
        } catch (CMSException e) {
            throw new VistaException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new VistaException(e);
        } catch (NoSuchProviderException e) {
            throw new VistaException(e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return blob;
    }


    public CMSVistaEnvelopedData getEnvelopedData() {
        return envelopedData;
    }


    /**
     * Feeds each payload's file CRC field, SHA1HashSize bytes each, into SHA-1 in list order, so
     * reordering files changes the reference; any nonzero status from the hash routines throws.
     */
    public String getReference() {
        VistaSHA1 vistaSHA1 = new VistaSHA1();
        VistaSha1Context sha = new VistaSha1Context();
        byte[] hashData = new byte[VistaSHA1.SHA1HashSize];
        int err;
        if ((err = vistaSHA1.SHA1Reset(sha)) != 0) {
            throw new RuntimeException("Error initialize sha1 hash ["+err+"]");
        }
        for (VistaFile data : vistaFiles) {
            if ((err = vistaSHA1.SHA1Input(sha, data.getFileCRC(), VistaSHA1.SHA1HashSize)) != 0) {
                throw new RuntimeException("Error sha1 hash update ["+err+"]");
            }
        }
        if ((err = vistaSHA1.SHA1Result(sha, hashData)) != 0) {
            throw new RuntimeException("Error sha1 hash final ["+err+"]");
        }
        return UtilCM.hash2Ref(hashData);
    }


    public byte getArchType() {
        return archType;
    }
}
