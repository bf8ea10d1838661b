/*
 * Exposes key profiles held by a native cryptographic service, reached through TumarCspFunctions,
 * as a read-only JCA key store. engineLoad builds the shared ProfileParams, and every other method
 * reads it. Each lookup scans profileParams.lst for the first entry whose serial matches the
 * alias, ignoring case, then takes that entry's KeyParams from profileList. Key and chain lookups
 * then open a native context for the entry's full profile and fetch a user key handle.
 * Certificates are read from KeyParams lists at the alias's index.
 */
package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.params.StoreObjectParam;
import kz.prilano.x509.X509InstanceGetter;

public class JDKKeyStoreEx extends KeyStoreSpi
{
    /**
     * Stays null until engineLoad runs; every lookup and engineAliases dereference it, so calling
     * them before load raises NullPointerException.
     */
    private ProfileParams profileParams = null;
    /**
     * Maps a stored algorithm id to the key spec that cpGetUserKey expects.
     */
    private CSPUtil util = new CSPUtil();

    public JDKKeyStoreEx()
    {
    }

    /**
     * The stream and password are ignored, and each call replaces profileParams with a freshly
     * built one.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        try
        {
            profileParams = new ProfileParams();
        }
        catch (NoSuchProviderException e)
        {
            // Both checked exceptions are rewrapped as IOException, because engineLoad may only
            // throw IOException and the two other declared types.
            throw new IOException("Error list profile. " + e.getMessage());
        }
        catch (ParseException e)
        {
            throw new IOException("Error list profile. " + e.getMessage());
        }
    }

    /**
     * Returns null when no entry matches, and the password is never read. The native handles
     * acquired here are passed into the returned JCEECPrivateKey and are not released by this
     * method.
     */
    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        KeyParams kps = null;
        // Default spec kept when the algorithm lookup below fails: if getTypeKey throws,
        // cpGetUserKey is still called with 2.
        int keySpec = 2;
        if (alias == null || alias.trim().equals(""))
            throw new IllegalArgumentException("Alias cannot be null and must be longer than 1 symbol");

        StoreObjectParam entry = null;
        // The match ignores case and the first hit wins. After the break, entry still holds the
        // matching entry.
        Enumeration en = KeyParams.makeEnumeration(profileParams.lst.toArray());
        while (en.hasMoreElements())
        {
            entry = (StoreObjectParam)en.nextElement();
            if (alias.equalsIgnoreCase(entry.getSn()))
            {
                kps = profileParams.profileList.get(entry.getProfile());
                break;
            }
        }
        if (kps == null)
            return null;

        JCEECPrivateKey privKey = null;
        Object[] algID = kps.getKeyAlgIDList();
        try
        {
            // The alias's index in KeyParams selects its algorithm id. A bad index or a
            // non-Integer element is caught and printed, leaving the default.
            keySpec = util.getTypeKey((Integer)algID[kps.getIndexSN(alias)]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Number hProvKey = 0;
        if (entry != null)
        {
            // kps is set only inside the loop, so reaching here means entry is the matched one.
            hProvKey = TumarCspFunctions.cpAcquireContext(entry.getFullProfile(), 64);
        }
        Number hKey = TumarCspFunctions.cpGetUserKey(hProvKey, keySpec);
        if (entry != null)
        {
            privKey = new JCEECPrivateKey(entry.getFullProfile(), hProvKey, hKey);
        }
        return privKey;
    }

    /**
     * On a match, the result is always a two-slot array. Slot 0 holds the stored certificate for
     * the alias, or null if indexing fails. Slot 1 holds a certificate parsed from the key's
     * parameter data, or null when no data comes back. Parse failures surface as RuntimeException.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias)
    {
        // Both handles start at 0, so the finally block releases nothing when the method leaves
        // before acquiring them, as with a blank alias or no match.
        Number hProvKey = 0;
        Number hKey = 0;
        try
        {
            if (alias == null || alias.trim().equals(""))
            {
                throw new IllegalArgumentException("Certificate not found. Alias - " + alias);
            }
            X509Certificate caCert = null;
            int keySpec = 2;
            KeyParams kps = null;
            Certificate[] chain = null;
            byte[] ca = null;
            StoreObjectParam entry = null;

            // Same alias search as engineGetKey, and it also fixes entry for acquiring the context
            // below.
            Enumeration en = KeyParams.makeEnumeration(profileParams.lst.toArray());
            while (en.hasMoreElements())
            {
                entry = (StoreObjectParam)en.nextElement();
                if (alias.equalsIgnoreCase(entry.getSn()))
                {
                    kps = profileParams.profileList.get(entry.getProfile());
                    break;
                }
            }
            if (kps == null)
                return null;
            Object[] cert = kps.getCertificateList();
            Object[] algID = kps.getKeyAlgIDList();
            try
            {
                keySpec = util.getTypeKey((Integer)algID[kps.getIndexSN(alias)]);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (entry != null)
            {
                hProvKey = TumarCspFunctions.cpAcquireContext(entry.getFullProfile(), 64);
            }
            hKey = TumarCspFunctions.cpGetUserKey(hProvKey, keySpec);
            // Reads parameter 68 of the user key as raw bytes; these bytes are parsed into the
            // second chain element.
            ca = TumarCspFunctions.cpGetKeyParamData(hProvKey, hKey, 68, 0);
            if (ca != null)
            {
                try
                {
                    X509InstanceGetter x509InstanceGetter = new X509InstanceGetter();
                    caCert = x509InstanceGetter.getX509CertificateInstance(ca);
                } catch (CertificateException e)
                {
                    throw new RuntimeException("Error load certificate", e);
                }
                catch (NoSuchProviderException e)
                {
                    throw new RuntimeException("Error load certificate. Provider not found", e);
                }
            }

            chain = new Certificate[2];
            try
            {
                // Uses the same index as the algorithm lookup, so both lists must be ordered alike
                // for the certificate and key to correspond.
                chain[0] = (Certificate)cert[kps.getIndexSN(alias)];
            }
            catch (Exception e)
            {
                e.printStackTrace();
                chain[0] = null;
            }
            chain[1] = caCert;
            return chain;
        }
        finally
        {
            // The key is destroyed before its owning context is released, and each is skipped when
            // still 0.
            if (hKey.longValue() != 0)
                TumarCspFunctions.cpDestroyKey(hProvKey, hKey);
            if (hProvKey.longValue() != 0)
                TumarCspFunctions.cpReleaseContext(hProvKey, 0);
        }
    }

    /**
     * Uses the same alias search but opens no native context; it returns only the stored
     * certificate. A bad index or cast prints the exception and yields null, and a blank alias
     * throws IllegalArgumentException.
     */
    @Override
    public Certificate engineGetCertificate(String alias)
    {
        if (alias == null || alias.trim().equals(""))
            throw new IllegalArgumentException("Certificate not found alias - " + alias);
        KeyParams kps = null;
        Enumeration en = KeyParams.makeEnumeration(profileParams.lst.toArray());
        while (en.hasMoreElements())
        {
            StoreObjectParam entry = (StoreObjectParam)en.nextElement();
            if (alias.equalsIgnoreCase(entry.getSn()))
            {
                kps = profileParams.profileList.get(entry.getProfile());
                break;
            }
        }
        if (kps == null)
            return null;
        Object[] cert = kps.getCertificateList();
        try
        {
            return (Certificate)cert[kps.getIndexSN(alias)];
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {

    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {

    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {

    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {

    }

    @Override
    public Enumeration<String> engineAliases() {
        // Aliases are the key serials of the same list the lookups scan.
        Vector<String> sns = new Vector<String>();
        // Serials come out in list order, so a serial listed twice appears twice here, while
        // lookups only ever reach the first case-insensitive match.
        for (StoreObjectParam p : profileParams.lst)
            sns.add(p.getSn());
        return sns.elements();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return false;
    }

    @Override
    public int engineSize() {
        return 0;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        new Throwable("Method is not implemented");
    }

}
