/*
 * Encodes and decodes the ASN.1 body of user-secret operations. Each create method passes the
 * parameter map and an operation code to createAsn. createAsn writes a DER SEQUENCE: an untagged
 * uid OCTET STRING, then implicitly tagged optional fields. createAddBody first builds userName
 * from DN parts and checks the required fields. parseBody reads such a SEQUENCE back into a map
 * keyed by the same names.
 */
package kz.prilano.cmp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import kz.prilano.asn1.ASN1EncodableVector;
import kz.prilano.asn1.ASN1InputStream;
import kz.prilano.asn1.DERBoolean;
import kz.prilano.asn1.DERNull;
import kz.prilano.asn1.DEROctetString;
import kz.prilano.asn1.DERSequence;
import kz.prilano.asn1.DERTaggedObject;
import kz.prilano.asn1.DERUTF8String;

/**
 * Класс для взаимодействия с терминальным (клиентским) приложением.
 * формирует тело согласно спецификации.
 */
public class UserSecretInfo {
    /**
     * Operation codes for createAsn. Of these, only DEL changes its behaviour, by allowing a
     * missing userName.
     */
    public static final int  ADD = 0;
    public static final int  MOD = 1;
    public static final int  GET = 2;
    public static final int  DEL = 3;
    
    /**
     * Builds a semicolon-separated DN in the fixed order E, CN, OU, O, L, ST, C, skipping blank
     * parts. It stores the DN under "userName", so the caller's map is changed and any earlier
     * userName is overwritten. For example, commonName "Test", organization "Org" and country "KZ"
     * give "CN=Test;O=Org;C=KZ;".
     */
    public byte[] createAddBody(Map params) throws UnsupportedEncodingException {
        StringBuilder dn = new StringBuilder(); 
        
        String mail = (String)params.get("mail");
        if ((mail != null) && (mail.trim().length() > 0)) dn.append("E=").append(mail).append(";");
        
        String commonName = (String)params.get("commonName");
        // CN is mandatory. A missing or whitespace-only value is reported as a
        // NullPointerException.
        if ((commonName == null) || (commonName.trim().length() == 0)) throw new NullPointerException("commonName is required");
        dn.append("CN=").append(commonName).append(";");
        
        String organizationalUnit = (String)params.get("organizationalUnit");
        if ((organizationalUnit != null) && (organizationalUnit.trim().length() > 0)) dn.append("OU=").append(organizationalUnit).append(";");
        
        String organization = (String)params.get("organization");
        if ((organization != null) && (organization.trim().length() > 0)) dn.append("O=").append(organization).append(";");
        
        String city = (String)params.get("city");
        if ((city != null) && (city.trim().length() > 0)) dn.append("L=").append(city).append(";");
        
        String state = (String)params.get("state");
        if ((state != null) && (state.trim().length() > 0)) dn.append("ST=").append(state).append(";");
        
        String country = (String)params.get("country");
        if ((country != null) && (country.trim().length() > 0)) dn.append("C=").append(country).append(";");
        
        params.put("userName", dn.toString());
        
        // The password is checked only after userName has been written into params, so a failure
        // here still leaves the map modified.
        String userPassword = (String)params.get("userPassword");
        if ((userPassword == null) || (userPassword.trim().length() == 0)) 
            throw new NullPointerException("parameter userPassword is required");
        
        return createAsn(params, ADD);
    }
    
    /**
     * The MOD, GET and DEL bodies do no DN building or password check. The caller must already
     * have put userName in params, except for DEL.
     */
    public byte[] createModBody(Map params) throws UnsupportedEncodingException {
        return createAsn(params, MOD);
    }
    
    public byte[] createGetBody(Map params) throws UnsupportedEncodingException {
        return createAsn(params, GET);
    }
    
    public byte[] createDelBody(Map params) throws UnsupportedEncodingException {
        return createAsn(params, DEL);
    }
    
    /**
     * Element order is fixed: uid, then tags 1, 2, 4, 5 and 6. Each tagged field is present only
     * when its value is non-blank, or non-null for userState. The false flag makes every tag
     * implicit.
     */
    private byte[] createAsn(Map params, int type) throws UnsupportedEncodingException {
        ASN1EncodableVector rootVector = new ASN1EncodableVector();
        String uid = (String)params.get("uid");
        // uid is always the first element. A blank or missing uid becomes an empty OCTET STRING,
        // so the element still exists. getBytes() without a charset uses the platform default
        // encoding.
        if ((uid != null) && (uid.trim().length() > 0)) rootVector.add(new DEROctetString(uid.getBytes()));
        else rootVector.add(new DEROctetString("".getBytes()));
        
        String userName = (String)params.get("userName");
        // userName and displayName are encoded in cp1251, while uid, password and trustName use
        // the platform default charset.
        if ((userName != null) && (userName.trim().length() > 0)) 
            rootVector.add(new DERTaggedObject(false, 1, new DEROctetString(userName.getBytes("cp1251"))));
        else if (type != DEL) throw new NullPointerException("parameter userName is required");
        
        String userPassword = (String)params.get("userPassword");
        if ((userPassword != null) && (userPassword.trim().length() > 0)) 
            rootVector.add(new DERTaggedObject(false, 2, new DEROctetString(userPassword.getBytes())));
        
        // A userState value in the map that is not a Boolean throws ClassCastException.
        Boolean userState = (Boolean)params.get("userState");
        if (userState != null) 
            rootVector.add(new DERTaggedObject(false, 4, new DERBoolean(userState.booleanValue())));
        
        String displayName = (String)params.get("displayName");
        if ((displayName != null) && (displayName.trim().length() > 0)) 
            rootVector.add(new DERTaggedObject(false, 5, new DEROctetString(displayName.getBytes("cp1251"))));
        
        String trustName = (String)params.get("trustName");
        if ((trustName != null) && (trustName.trim().length() > 0)) 
            rootVector.add(new DERTaggedObject(false, 6, new DEROctetString(trustName.getBytes())));
        
        DERSequence asnBody = new DERSequence(rootVector);
        
        return asnBody.getDEREncoded();
    }
    
    
    /**
     * Expects the body to hold a DER SEQUENCE; any other top-level object fails the cast. Tags
     * other than 1, 2, 4, 5 and 6 are ignored. Each untagged OCTET STRING is taken as uid, so a
     * later one overwrites an earlier one.
     */
    public Map parseBody(byte[] body) throws IOException {
        ASN1InputStream in = null;
        boolean contextRead = false;
        try {
            in = new ASN1InputStream(body);
            DERSequence asnBody = (DERSequence)in.readObject();
            Enumeration data = asnBody.getObjects();
            Object element;
            Map<Object, Object> resultMap = new HashMap<Object, Object>();
            while(data.hasMoreElements()) {
                element = data.nextElement();
                if (element instanceof DEROctetString) {
                    DEROctetString uid = (DEROctetString)element;
                    resultMap.put("uid", new String(uid.getOctets()));
                }
                else if (element instanceof DERTaggedObject) {
                    DERTaggedObject taggedObject = (DERTaggedObject)element;
                    if (taggedObject.getTagNo() == 1) { // DN
                        // A NULL-valued tag 1 is skipped. contextRead makes only the first
                        // non-NULL tag 1 count, so later DNs are ignored.
                        if (! (taggedObject.getObject() instanceof DERNull) && !contextRead) { // если это не пустое значение 
                            // Tags 1, 5 and 6 are decoded as UTF8String through getInstance on the
                            // tagged object itself.
                            DERUTF8String userName = DERUTF8String.getInstance(taggedObject);
                            resultMap.put("userName", userName.getString());
                            contextRead = true;
                        }
                    }
                    else if (taggedObject.getTagNo() == 2) { // userPassword
                        DEROctetString userPassword = (DEROctetString)DEROctetString.getInstance(taggedObject);
                        resultMap.put("userPassword", new String(userPassword.getOctets()));
                    }
                    else if (taggedObject.getTagNo() == 4) { // userState
                        DERBoolean userState = DERBoolean.getInstance(taggedObject);
                        // isTrue() is autoboxed, so the map holds a Boolean, matching what
                        // createAsn reads back.
                        resultMap.put("userState", userState.isTrue());
                    }
                    else if (taggedObject.getTagNo() == 5) { // displayName
                        DERUTF8String displayName = DERUTF8String.getInstance(taggedObject);
                        resultMap.put("displayName", displayName.getString());
                    }
                    else if (taggedObject.getTagNo() == 6) { // trustName
                        DERUTF8String trustName = DERUTF8String.getInstance(taggedObject);
                        resultMap.put("trustName", trustName.getString());
                    }
                    
                }
            }
            return resultMap;
        }
        finally {
            // The stream is closed even when parsing throws. A failure on close is only printed,
            // so the parse result or the parse exception still propagates.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
    }
}
