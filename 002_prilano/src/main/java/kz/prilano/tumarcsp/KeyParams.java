package kz.prilano.tumarcsp;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import kz.prilano.tumarcsp.params.StoreObjectParam;

/**
 * Holds the lists of key parameters read from a provider handle. Entry i of every list describes
 * the same key.
 */
public class KeyParams {
    /**
     * The values 1 to 8 match the last argument the setters pass with parameter 45.
     */
    @Deprecated
    public static final int PK_CREATETIME = 1;
    @Deprecated
    public static final int PK_SZOID = 2;
    @Deprecated
    public static final int PK_SERIALNUM = 3;
    @Deprecated
    public static final int PK_PUBLICKEY = 4;
    @Deprecated
    public static final int PK_CERTIFICATE = 5;
    @Deprecated
    public static final int PK_KEYSTATE = 6;
    @Deprecated
    public static final int PK_KEY_EXP_STATE = 7;
    @Deprecated
    public static final int PK_KEY_ALGID = 8;
    private int length;
    private Number hProv;
    private String pszContainer = "";
    private CSPUtil cspUtil = new CSPUtil();
    private Object[] createTimeList;
    private Object[] szOIDList;
    private Object[] serialNumList;
    private Object[] publicKeyList;
    private Object[] certificateList;
    private Object[] keyStateList;
    private Object[] keyExpStateList;
    private Object[] keyAlgIDList;
    private Object[] caCertificateList;
    private Object[] privateKeyList;

    /**
     * The setter calls must run in this order. setCaCertificateList and setPrivateKeyList look up
     * serialNumList and keyAlgIDList, so those two lists have to be filled first.
     */
    public KeyParams(Number hProv) throws ParseException {
        this.hProv = hProv;
        byte[] len = TumarCspFunctions.cpGetProvParamByte(hProv, 47, 1, 0);
        // Only the first byte of the reply is read as the key count, and every list is sized from
        // it.
        this.length = UtilCM.byteToInt(len, 0, 1);
        byte[] pszContainerBytes = TumarCspFunctions.cpGetProvParamByte(hProv, 6, 0, 0);
        // The container name is cut at the first null byte of the reply.
        this.pszContainer = new String(pszContainerBytes, 0, DataConverter.getSizeWithoutNulls(pszContainerBytes, 0));
        this.createTimeList = new Object[this.length];
        this.szOIDList = new Object[this.length];
        this.serialNumList = new Object[this.length];
        this.publicKeyList = new Object[this.length];
        this.certificateList = new Object[this.length];
        this.keyStateList = new Object[this.length];
        this.keyExpStateList = new Object[this.length];
        this.keyAlgIDList = new Object[this.length];
        this.caCertificateList = new Object[this.length];
        this.privateKeyList = new Object[this.length];
        this.setCreateTimeList();
        this.setSzOIDList();
        this.setSerialNumList();
        this.setPublicKeyList();
        this.setCertificateList();
        this.setKeyStateList();
        this.setKeyExpStateList();
        this.setKeyAlgIDList();
        this.setCaCertificateList();
        this.setPrivateKeyList();
    }

    /**
     * Returns the first match, compared without regard to case. Null entries never match. If two
     * keys share a serial number, both lookups resolve to the first one.
     */
    public Integer getIndexSN(String sn) throws Exception {
        for (int i = 0; i < this.serialNumList.length; ++i) {
            if (!sn.equalsIgnoreCase((String)this.serialNumList[i])) continue;
            return i;
        }
        throw new Exception("Certificate with serial number \"" + sn + "\" not found");
    }

    public Object[] getCreateTimeList() {
        return this.createTimeList;
    }

    private void setCreateTimeList() throws ParseException {
        int dwFlags = 1;
        // Each pass restarts the provider's enumeration with flag 1 and then continues with 0.
        // Lists line up by index only because every pass walks the same number of steps from the
        // start.
        for (int i = 0; i < this.length; ++i) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(this.hProv, 45, dwFlags, 1);
            String str = new String(result);
            Date dt = this.getDate(str);
            this.createTimeList[i] = dt;
            dwFlags = 0;
        }
    }

    public Object[] getSzOIDList() {
        return this.szOIDList;
    }

    private void setSzOIDList() {
        int dwFlags = 1;
        for (int i = 0; i < this.length; ++i) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(this.hProv, 45, dwFlags, 2);
            this.szOIDList[i] = new String(result);
            dwFlags = 0;
        }
    }

    public Object[] getSerialNumList() {
        return this.serialNumList;
    }

    private void setSerialNumList() {
        int dwFlags = 1;
        for (int i = 0; i < this.length; ++i) {
            byte[] serialNumBytes = TumarCspFunctions.cpGetProvParamByte(this.hProv, 45, dwFlags, 3);
            // If the provider returns null, the slot stays null. getCaCertificate and
            // getPrivateKey then throw IllegalArgumentException for that key when the constructor
            // runs.
            if (serialNumBytes != null) {
                this.serialNumList[i] = UtilCM.array2hex(serialNumBytes).toUpperCase();
            }
            dwFlags = 0;
        }
    }

    public Object[] getPublicKeyList() {
        return this.publicKeyList;
    }

    private void setPublicKeyList() {
        int dwFlags = 1;
        for (int i = 0; i < this.length; ++i) {
            byte[] publicKeyBytes = TumarCspFunctions.cpGetProvParamByte(this.hProv, 45, dwFlags, 4);
            if (publicKeyBytes != null) {
                this.publicKeyList[i] = UtilCM.array2hex(publicKeyBytes).toUpperCase();
            }
            dwFlags = 0;
        }
    }

    public Object[] getCertificateList() {
        return this.certificateList;
    }

    private void setCertificateList() {
        int dwFlags = 1;
        for (int i = 0; i < this.length; ++i) {
            byte[] certBytes = TumarCspFunctions.cpGetProvParamByte(this.hProv, 45, dwFlags, 5);
            // An empty reply is treated the same as no certificate, and the slot is null.
            if (certBytes != null && certBytes.length > 0) {
                X509CertificateInfo cert = new X509CertificateInfo(certBytes,this.hProv);
                this.certificateList[i] = cert;
            } else {
                this.certificateList[i] = null;
            }
            dwFlags = 0;
        }
    }

    public Object[] getKeyStateList() {
        return this.keyStateList;
    }

    private void setKeyStateList() {
        int dwFlags = 1;
        for (int i = 0; i < this.length; ++i) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(this.hProv, 45, dwFlags, 6);
            // Only the first byte of the reply is used as the state value.
            this.keyStateList[i] = UtilCM.byteToInt(result, 0, 1);
            dwFlags = 0;
        }
    }

    public Object[] getKeyExpStateList() {
        return this.keyExpStateList;
    }

    private void setKeyExpStateList() {
        int dwFlags = 1;
        for (int i = 0; i < this.length; ++i) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(this.hProv, 45, dwFlags, 7);
            this.keyExpStateList[i] = UtilCM.byteToInt(result, 0, 1);
            dwFlags = 0;
        }
    }

    public Object[] getKeyAlgIDList() {
        return this.keyAlgIDList;
    }

    private void setKeyAlgIDList() {
        int dwFlags = 1;
        for (int i = 0; i < this.length; ++i) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(this.hProv, 45, dwFlags, 8);
            this.keyAlgIDList[i] = UtilCM.byteToInt(result, 0, 1);
            dwFlags = 0;
        }
    }

    public Object[] getCaCertificateList() {
        return this.caCertificateList;
    }

    private void setCaCertificateList() {
        for (int i = 0; i < this.length; ++i) {
            this.caCertificateList[i] = this.getCaCertificate((String)this.serialNumList[i]);
        }
    }

    /**
     * The alias is a serial number from serialNumList. The argument check throws outside the try,
     * so it is not turned into a null return.
     */
    public Object getCaCertificate(String alias) {
        if (alias == null || alias.trim().equals("")) {
            throw new IllegalArgumentException("CA Certificate not found. Alias is null or empty. Alias: " + alias);
        }
        int keySpec = 2;
        String urlLocal = null;
        try {
            // keySpec keeps the value 2 only if the lookup fails before this assignment. A failure
            // here returns null anyway.
            keySpec = this.cspUtil.getTypeKey((Integer)this.keyAlgIDList[this.getIndexSN(alias)]);
            // Each call opens a separate context for this one key, through a URL derived from the
            // container and the serial number.
            urlLocal = TumarCspFunctions.cpUrlToNewUrl(this.pszContainer, (String)this.serialNumList[this.getIndexSN(alias)], 1, this.hProv);
            Number hProvKey = TumarCspFunctions.cpAcquireContext(urlLocal, 64, LibraryWrapper.PV_TABLE);
            Number hKey = TumarCspFunctions.cpGetUserKey(hProvKey, keySpec);
            byte[] ca = TumarCspFunctions.cpGetKeyParamData(hProvKey, hKey, 68, 0);
            return ca;
        }
        catch (Exception e) {
            // Any failure, including an unknown serial number, is printed and returned as null
            // rather than thrown.
            e.printStackTrace();
            return null;
        }
    }

    public Object[] getPrivateKeyList() {
        return this.privateKeyList;
    }

    private void setPrivateKeyList() {
        for (int i = 0; i < this.length; ++i) {
            this.privateKeyList[i] = this.getPrivateKey((String)this.serialNumList[i]);
        }
    }

    /**
     * Returns the key handle from cpGetUserKey, not key bytes. Returns null on any failure after
     * the alias check.
     */
    public Object getPrivateKey(String alias) {
        if (alias == null || alias.trim().equals("")) {
            throw new IllegalArgumentException("Private key not found. Alias is null or empty. Alias: " + alias);
        }
        int keySpec = 2;
        String urlLocal = null;
        try {
            keySpec = this.cspUtil.getTypeKey((Integer)this.keyAlgIDList[this.getIndexSN(alias)]);
            urlLocal = TumarCspFunctions.cpUrlToNewUrl(this.pszContainer, (String)this.serialNumList[this.getIndexSN(alias)], 1, this.hProv);
            Number hProvKey = TumarCspFunctions.cpAcquireContext(urlLocal, 64, LibraryWrapper.PV_TABLE);
            Number hKey = TumarCspFunctions.cpGetUserKey(hProvKey, keySpec);
            return hKey;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getLength() {
        return this.length;
    }

    public Date getDate(String time) throws ParseException {
        return DateUtils.getInstance().stringToDate(time);
    }

    /**
     * Accepts any array, including primitive arrays, through reflection. The size is fixed when
     * the Enumeration is created. Calling nextElement past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Enumeration makeEnumeration(Object obj) {
        Class<?> type = obj.getClass();
        if (!type.isArray()) {
            throw new IllegalArgumentException(obj.getClass().toString());
        }
        return new Enumeration(){
            int size;
            int cursor;
            {
                this.size = Array.getLength(obj);
            }

            public boolean hasMoreElements() {
                return this.cursor < this.size;
            }

            public Object nextElement() {
                return Array.get(obj, this.cursor++);
            }
        };
    }

    public Enumeration getCreateTime() {
        return KeyParams.makeEnumeration(this.createTimeList);
    }

    public Enumeration getSzOID() {
        return KeyParams.makeEnumeration(this.szOIDList);
    }

    public Enumeration getSerialNum() {
        return KeyParams.makeEnumeration(this.serialNumList);
    }

    public Enumeration getPublicKey() {
        return KeyParams.makeEnumeration(this.publicKeyList);
    }

    public Enumeration getCertificate() {
        return KeyParams.makeEnumeration(this.certificateList);
    }

    public Enumeration getKeyState() {
        return KeyParams.makeEnumeration(this.keyStateList);
    }

    public Enumeration getKeyExpState() {
        return KeyParams.makeEnumeration(this.keyExpStateList);
    }

    public Enumeration getKeyAlgID() {
        return KeyParams.makeEnumeration(this.keyAlgIDList);
    }

    /**
     * Creates one StoreObjectParam per key index, each holding this instance and its index.
     */
    public Enumeration getObjectParam() {
        List<StoreObjectParam> lst = new ArrayList<>();
        for (int i = 0; i < this.length; ++i) {
            StoreObjectParam prm = new StoreObjectParam(this.pszContainer, this, i);
            lst.add(prm);
        }
        return KeyParams.makeEnumeration(lst.toArray());
    }
}
