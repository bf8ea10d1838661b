package kz.prilano.tumarcsp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import kz.prilano.core.UtilCM;

public class AlgParamUtil {
    public Hashtable<String, Integer> alg = new Hashtable();
    public Hashtable<String, String> algName = new Hashtable();

    public Hashtable<String, Integer> algKey = new Hashtable();
    public Hashtable<String, String> algKeyName = new Hashtable();
    public Hashtable<Integer, String> algKeyName2 = new Hashtable();

    private int halg;

    public AlgParamUtil() {
        setAlgoritm();
        setKey();
    }

    /**
     * Each record holds a big-endian id at 0, a null-terminated name at 24 and a null-terminated
     * OID at 48. alg maps OID to id and algName maps name to OID. When a key repeats, the last
     * record wins.
     */
    public void setAlgoritm() {
        Number hProvLocal = TumarCspFunctions.cpAcquireContext("", 0xf0000000, LibraryWrapper.PV_TABLE);
        byte data[] = null;

        // первый запрос с флагом 1, последующие с 0
        int dwFlags = 1;
        do {
            data = TumarCspFunctions.cpGetProvParamByte(hProvLocal, 22, dwFlags, 0);
            if (data != null) {
                dwFlags = 0;
                halg = UtilCM.byteToInt(data, 0, 1);
                String name = new String(data, 24, DataConverter.getSizeWithoutNulls(data, 24));
                String oid = new String(data, 48, DataConverter.getSizeWithoutNulls(data, 48));
                alg.put(oid, halg);
                algName.put(name, oid);
            }
        } while (data != null);

        TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
    }

    @Deprecated
    public int getSize(byte[] data, int offset) {
        return DataConverter.getSizeWithoutNulls(data, offset);
    }

    /**
     * Searches algKey, not alg, and returns "" when no id matches. If two OIDs share an id, either
     * one may be returned, since Hashtable order is unspecified.
     */
    public String getOID(int algID) {
        String oid = "";

        for (Map.Entry<String, Integer> entry : algKey.entrySet()) {
            // algID is an int, so the Integer is unboxed and compared by value.
            if (entry.getValue() == algID) {
                oid = entry.getKey();
                break;
            }
        }
        return oid;
    }

    /**
     * Collects every record of one provider parameter, calling first with flag 1 and then with 0
     * until null. Returns an empty list if the first call yields null.
     */
    public List<byte[]> getAttribute(int param, int field) {
        List<byte[]> ret = new ArrayList();
        byte[] data = null;

        Number hProvLocal = TumarCspFunctions.cpAcquireContext("", 0xf0000000, LibraryWrapper.PV_TABLE);
        int dwFlags = 1;
        do {
            data = TumarCspFunctions.cpGetProvParamByte(hProvLocal, field, dwFlags, param);
            if (data != null) {
                dwFlags = 0;
                ret.add(data);
            }
        } while (data != null);
        TumarCspFunctions.cpReleaseContext(hProvLocal, 0);

        return ret;
    }

    /**
     * The three lists for each field are paired by index, so they must come back in the same order
     * and count. A shorter algID or name list throws. Field 51 is stored last, so its entries
     * overwrite matching ones from field 52.
     */
    public void setKey() {

        List<byte[]> oid = getAttribute(4, 52);
        List<byte[]> algID = getAttribute(1, 52);
        List<byte[]> name = getAttribute(5, 52);

        List<byte[]> oidEX = getAttribute(4, 51);
        List<byte[]> algIDEX = getAttribute(1, 51);
        List<byte[]> nameEX = getAttribute(5, 51);

        for (int i = 0; i < oid.size(); i++) {
            algKey.put(new String(oid.get(i)), UtilCM.byteToInt(algID.get(i), 0, 1));
            algKeyName.put(new String(oid.get(i)), new String(name.get(i)));
            algKeyName2.put(UtilCM.byteToInt(algID.get(i), 0, 1), new String(name.get(i)));
        }

        for (int i = 0; i < oidEX.size(); i++) {
            algKey.put(new String(oidEX.get(i)), UtilCM.byteToInt(algIDEX.get(i), 0, 1));
            algKeyName.put(new String(oidEX.get(i)), new String(nameEX.get(i)));
            algKeyName2.put(UtilCM.byteToInt(algIDEX.get(i), 0, 1), new String(nameEX.get(i)));
        }

    }
}
