package kz.prilano.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import kz.prilano.jce.exception.JCEHardwareException;
import kz.prilano.pkcs11.jna.CK_ATTRIBUTE;
import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.pkcs11.jna.Pkcs11Exception;
import kz.prilano.pkcs11.jna.Pkcs11JnaWrapper;

/**
 * "KeyStore.PKCS11": the objects of the PKCS#11 token chosen with Pkcs11JnaWrapper.initialize,
 * named by their CKA_LABEL. Key entries are the token's private keys (returned as
 * PKCS11PrivateKey references), certificate entries its X.509 certificate objects; a key and its
 * certificate share one label. engineLoad logs in with the PIN, so it must run first; the stream
 * is not read. Token objects are written at once, so store has nothing to do.
 */
public class PKCS11KeyStore extends KeyStoreSpi {

    // object classes
    private static final long CKO_CERTIFICATE = 1L;
    private static final long CKO_PUBLIC_KEY = 2L;
    private static final long CKO_PRIVATE_KEY = 3L;

    private long session;
    /**
     * The PIN given to engineLoad, kept for the keys handed out when engineGetKey gets none.
     */
    private char[] pin;

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        long hKey = PKCS11Utils.getPrivateKeyId(session, alias);
        if (hKey == 0) {
            return null;
        }

        char[] keyPin = (password == null || password.length == 0) ? pin : password;
        // The key's length is its modulus length, which is also the signature length.
        return new PKCS11PrivateKey(alias, keyPin, PKCS11Utils.getPublicKeyValue(session, hKey).length);
    }

    /**
     * The chain is only the certificate stored under the key's label.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        if (!engineIsKeyEntry(alias)) {
            return null;
        }

        Certificate cert = engineGetCertificate(alias);
        return (cert == null) ? null : new Certificate[]{cert};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        long[] handles = PKCS11Utils.findObjects(session, CKO_CERTIFICATE, alias);
        if (handles.length == 0) {
            return null;
        }

        byte[] encoded = PKCS11Utils.getAttributeValue(session, handles[0], 0x11L); // CKA_VALUE
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return cf.generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException ex) {
            throw new JCEHardwareException("Engine get certificate error parse certificate " + ex.getMessage());
        }
    }

    /**
     * PKCS#11 v2 objects carry no creation date.
     */
    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    /**
     * Private keys cannot be imported: they are generated on the token (KeyPairGenerator
     * "PKCS11"). Given such a key, already on the token under this alias, the first certificate
     * of the chain is stored with it.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        if (!(key instanceof PKCS11PrivateKey) || !alias.equals(((PKCS11PrivateKey) key).getLabel())
                || !PKCS11Utils.isEntryExists(session, alias, CKO_PRIVATE_KEY)) {
            throw new KeyStoreException("Only a key generated on the token under the same label can be set");
        }

        if (chain != null && chain.length > 0) {
            engineSetCertificateEntry(alias, chain[0]);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Private keys cannot be imported into the token; generate them on it");
    }

    /**
     * Stores the certificate as a public token object (CKC_X_509) labelled alias. When a private
     * key has that label, the certificate also gets the key's CKA_ID. An existing certificate
     * under the alias is refused rather than overwritten.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (PKCS11Utils.isEntryExists(session, alias, CKO_CERTIFICATE)) {
            throw new KeyStoreException("Certificate already exists: " + alias);
        }

        try {
            long hKey = PKCS11Utils.getPrivateKeyId(session, alias);
            byte[] id = (hKey != 0) ? PKCS11Utils.getAttributeValue(session, hKey, 258L) : new byte[0]; // CKA_ID

            CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(8);
            template[0].setAttr(0L, CKO_CERTIFICATE); // CKA_CLASS
            template[1].setAttr(0x80L, 0L); // CKA_CERTIFICATE_TYPE = CKC_X_509
            template[2].setAttr(1L, true); // CKA_TOKEN
            template[3].setAttr(2L, false); // CKA_PRIVATE
            template[4].setAttr(3L, alias); // CKA_LABEL
            template[5].setAttr(0x101L, ((X509Certificate) cert).getSubjectX500Principal().getEncoded()); // CKA_SUBJECT
            template[6].setAttr(0x11L, cert.getEncoded()); // CKA_VALUE
            template[7].setAttr(258L, id); // CKA_ID

            Pkcs11JnaWrapper.C_CreateObject(session, template);
        } catch (CertificateEncodingException ex) {
            throw new KeyStoreException(ex);
        } catch (Pkcs11Exception ex) {
            throw new KeyStoreException(ex);
        }
    }

    /**
     * Destroys every private key, public key and certificate labelled alias.
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        try {
            long[] classes = new long[]{CKO_PRIVATE_KEY, CKO_PUBLIC_KEY, CKO_CERTIFICATE};
            for (long cko : classes) {
                for (long handle : PKCS11Utils.findObjects(session, cko, alias)) {
                    Pkcs11JnaWrapper.C_DestroyObject(session, handle);
                }
            }
        } catch (Pkcs11Exception ex) {
            throw new KeyStoreException(ex);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(getAliases());
    }

    /**
     * Labels of the private keys first, then of certificates without a key; each label once.
     */
    private Set<String> getAliases() {
        Set<String> aliases = new LinkedHashSet<String>(PKCS11Utils.getLabels(session, CKO_PRIVATE_KEY));
        aliases.addAll(PKCS11Utils.getLabels(session, CKO_CERTIFICATE));
        return aliases;
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return PKCS11Utils.isEntryExists(session, alias, CKO_PRIVATE_KEY)
                || PKCS11Utils.isEntryExists(session, alias, CKO_CERTIFICATE);
    }

    @Override
    public int engineSize() {
        return getAliases().size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return PKCS11Utils.isEntryExists(session, alias, CKO_PRIVATE_KEY);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return PKCS11Utils.isEntryExists(session, alias, CKO_CERTIFICATE)
                && !PKCS11Utils.isEntryExists(session, alias, CKO_PRIVATE_KEY);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(2);
            template[0].setAttr(0L, CKO_CERTIFICATE); // CKA_CLASS
            template[1].setAttr(0x11L, cert.getEncoded()); // CKA_VALUE

            long[] handles = PKCS11Utils.findObjects(session, template);
            return (handles.length == 0) ? null : PKCS11Utils.getLabel(session, handles[0]);
        } catch (CertificateEncodingException ex) {
            return null;
        }
    }

    /**
     * Every object is written to the token when it is created, so there is nothing to store.
     */
    @Override
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
    }

    /**
     * Opens a session on the token and logs in with the password as the user PIN; a load before
     * closes the session it opened. A null password gives a public session, which sees no
     * private keys.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        close();
        try {
            session = PKCS11Utils.connect(password);
        } catch (RuntimeException ex) {
            throw new IOException("Key load error: " + ex.getMessage(), ex);
        }
        pin = password;
    }

    private void close() {
        long old = session;
        session = 0;
        try {
            PKCS11Utils.closeSession(old);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    protected void finalize() {
        close();
    }
}
