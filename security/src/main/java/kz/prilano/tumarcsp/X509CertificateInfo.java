/*
 * Reads certificate details by importing a certificate blob as a key through TumarCspFunctions
 * under the caller's provider handle, reading several key parameters into fields and then
 * destroying the key. Every field starts at an empty or zero default, so if any native call
 * throws, the object keeps whatever was read up to that point. The subject and issuer strings are
 * also split into attribute maps for lookup. The validity strings are parsed on demand into UTC
 * dates.
 */
package kz.prilano.tumarcsp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import kz.prilano.core.UtilCM;

public class X509CertificateInfo {
    String dnSubject;
    String dnIssuer;
    Map<String, String> dnSubj;
    Map<String, String> dnIssu;
    String serialNumber;
    int algID;
    String validFrom;
    String validTo;
    byte[] certBlob;

    public X509CertificateInfo(byte[] blob,Number hProv) {
        Number hKey;
        this.dnSubject = "";
        this.dnIssuer = "";
        this.serialNumber = "";
        this.algID = 0;
        this.validFrom = "";
        this.validTo = "";
        this.certBlob = null;
        hKey = 0;
        try {
            this.certBlob = blob;
            // The blob itself is imported as a key, and the parameter reads below query that key
            // handle; hKey stays 0 until this call succeeds.
            hKey = TumarCspFunctions.cpImportKey(hProv,blob, blob.length, 0, 0);
            byte[] dw = TumarCspFunctions.cpGetKeyParamData(hProv,hKey, 104, 0);
            this.validFrom = new String(dw);
            dw = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 105, 0);
            this.validTo = new String(dw);
            dw = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 107, 0);
            // The DN text is decoded as CP1251 with null bytes dropped, while the validity strings
            // above use the platform default charset.
            this.dnSubject = DataConverter.byteArrayToStringWithoutNulls(dw, "CP1251");
            this.dnSubj = X509CertificateInfo.parseDN(this.dnSubject);
            dw = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 106, 0);
            this.dnIssuer = DataConverter.byteArrayToStringWithoutNulls(dw, "CP1251");
            this.dnIssu = X509CertificateInfo.parseDN(this.dnIssuer);
            dw = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 52, 0);
            this.serialNumber = UtilCM.array2hex(dw);
            dw = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 7, 0);
            this.algID = UtilCM.byteToInt(dw, 0, 1);
            TumarCspFunctions.cpDestroyKey(hProv,hKey);
        }
        catch (Exception e) {
            // The check on 0 skips cleanup when the import itself failed, so no key handle exists
            // to release.
            if (hKey.intValue() != 0) {
                TumarCspFunctions.cpDestroyKey(hProv,hKey);
            }
        }
    }

    public String getDnSubject() {
        return this.dnSubject;
    }

    public String getDnIssuer() {
        return this.dnIssuer;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public int getAlgID() {
        return this.algID;
    }

    public String getValidFrom() {
        return this.validFrom;
    }

    public String getValidTo() {
        return this.validTo;
    }

    /**
     * Falls back to the current time if validTo does not match the UTC pattern, such as when the
     * constructor failed and left it empty.
     */
    public Date getNotAfter() {
        Date ret = new Date();
        SimpleDateFormat dateF = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
        try {
            ret = dateF.parse(this.validTo);
            return ret;
        }
        catch (ParseException ex) {
            return ret;
        }
    }

    public Date getNotBefore() {
        Date ret = new Date();
        SimpleDateFormat dateF = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
        try {
            ret = dateF.parse(this.validFrom);
            return ret;
        }
        catch (ParseException ex) {
            return ret;
        }
    }

    /**
     * Splits on ';' if the string contains one, otherwise on ','; for example "CN=Test; c=KZ"
     * gives {C=KZ, CN=Test}, with keys trimmed and upper-cased and kept sorted. Pieces without '='
     * are skipped, and a repeated key keeps its last value.
     */
    public static Map<String, String> parseDN(String dn) {
        String delim = dn.indexOf(';', 0) != -1 ? ";" : ",";
        String[] xs = dn.split(delim);
        Map<String, String> m = new TreeMap<String, String>();
        for (String x : xs) {
            int pos = x.indexOf('=');
            if (pos == -1) continue;
            String key = x.substring(0, pos);
            String value = x.substring(pos + 1, x.length());
            m.put(key.trim().toUpperCase(), value.trim());
        }
        return m;
    }

    /**
     * Keys are stored upper-case, so attr must be upper-case to match; the map is null if the
     * constructor stopped before parsing the subject.
     */
    public String getSubjectDNAttrib(String attr) {
        return this.dnSubj.get(attr);
    }

    public String getIssuerDNAttrib(String attr) {
        return this.dnIssu.get(attr);
    }

    public byte[] getCertBlob() {
        return this.certBlob;
    }
}
