/*
 * Builds lookup tables of the provider's algorithms on construction. setKey reads four parallel
 * attribute lists (code, id, OID, name) for field 52 and then field 51 through getAttribute, which
 * opens its own temporary context for each list. The tables map OID to id, name to OID and id to
 * code, and a flag records whether any OID contains the KZ identifier. Fixed arrays of known codes
 * and ids gate isAlgCode, isAlgId and getAlgId.
 */
package kz.prilano.tumarcsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.core.UtilCM;

/**Класс для доступа к информации об алгоритмах и параметрах
 * */
public class AlgParamUtil
{
    /**
     * OID text to algorithm id; getOID searches its values.
     */
    public Hashtable<String, Integer> algKey = new Hashtable<String, Integer>();
    public Hashtable<String, String> algKeyName = new Hashtable<String, String>();

    private Hashtable<Integer, Integer> algIdAlgCode = new Hashtable<>();
    private Boolean isCspContainsKzOids = false;

    /**
     * Only membership is tested, so positions carry no meaning and are not paired with the
     * identifiers below.
     */
    private static final Integer ALL_ALGORITHM_CODES[] = {3, 4, 7, 8, 15, 16, 17, 21, 21, 22, 22, 23, 23, 27, 28, 30, 41, 42, 43, 44, 45, 10, 12, 13, 24, 25, 33, 31, 32, 51, 52, 53, 54, 55};
    private static final Integer ALL_ALGORITHM_IDENTIFIERS[] = {43570, 43571, 43574, 43553, 43582, 43583, 43593, 43578, 10810, 43584, 10816, 43585, 10817, 43579, 43580, 43581, 42064, 42065, 42066, 42067, 42068, 41026, 41028, 41035, 41029, 41030, 41033, 41031, 41032, 41040, 41041, 41042, 41043, 41044};

    private static final List<Integer> ALL_ALGORITHM_CODES_LIST = Arrays.asList(ALL_ALGORITHM_CODES);
    private static final List<Integer> ALL_ALGORITHM_IDENTIFIERS_LIST = Arrays.asList(ALL_ALGORITHM_IDENTIFIERS);

    public AlgParamUtil()
    {
        // Every construction queries the provider eight times through setKey, and any exception
        // there escapes the constructor.
        setKey();
    }

    /**@deprecated use DataConverter.getSizeWithoutNulls
     * */
    @Deprecated
    public int getSize(byte[] data, int offset)
    {
        return DataConverter.getSizeWithoutNulls(data, offset);
    }

    /**возвращает OID по идентификатору алгоритма Id*/
    public String getOID(int algId)
    {
        String oid="";
        // If several OIDs share the id, the first one met in Hashtable iteration order wins; an
        // unknown id gives an empty string.
        for(Map.Entry<String, Integer> e: algKey.entrySet()) {
            if (e.getValue().equals(algId)) {
                oid=e.getKey();
                break;
            }
        }
        return oid;
    }

    public Integer getAlgCode(int algId)
    {
        // An id that setKey never read ends in a RuntimeException rather than null.
        for(Map.Entry<Integer, Integer> e: algIdAlgCode.entrySet()) {
            if(e.getKey().equals(algId))
                return e.getValue();
        }
        throw new RuntimeException("AlgId not found");
    }



    /**Получает информацию об атрибуте для Алгоритма
     * @param param - категория алгоритма, {@link TumarCspFunctions}
     * @param field - поле, {@link TumarCspFunctions}
     * */
    public List<byte[]> getAttribute(int param, int field)
    {
        Number hProvLocal = 0;
        try
        {
            // If this call throws, hProvLocal stays 0 and the finally block skips the release.
            hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456);
            List<byte[]> ret = new ArrayList<byte[]>();
            byte data[] = null;
            // первый вызов с флагом 1, последующие с флагом 0
            int dwFlags = 1;
            // Each call returns the next entry until the provider answers null, so the list keeps
            // the provider's order and is empty when the first call returns null.
            do
            {
                data = TumarCspFunctions.cpGetProvParamByte(hProvLocal, field, dwFlags, param);
                if (data != null)
                {
                    dwFlags = 0;
                    ret.add(data);
                }
            }
            while (data != null);
            return ret;
        }
        finally {
            if (hProvLocal.longValue() != 0)
                TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
        }
    }

    /**Заполнение Hashtable с информацией об алгоритмах*/
    public void setKey()
    {
        List<byte[]> algCode = getAttribute(0, 52);
        List<byte[]> algID = getAttribute(1, 52);
        List<byte[]> oid = getAttribute(4, 52);
        List<byte[]> name = getAttribute(5, 52);

        List<byte[]> algCodeEX = getAttribute(0, 51);
        List<byte[]> algIDEX = getAttribute(1, 51);
        List<byte[]> oidEX = getAttribute(4, 51);
        List<byte[]> nameEX = getAttribute(5, 51);

        // The OID list drives the loop, so the code, id and name lists of the same field must line
        // up with it by index and be at least as long.
        for (int i = 0; i < oid.size(); i++)
        {
            String oidString = new String(oid.get(i));

            if (oidString.contains(KZObjectIndentifiers.KZ_id.getId()))
                isCspContainsKzOids = true;

            algKey.put(oidString, UtilCM.byteToInt(algID.get(i), 0, 1));
            algKeyName.put(new String(name.get(i)), oidString);
            algIdAlgCode.put(UtilCM.byteToInt(algID.get(i), 0, 1), UtilCM.byteToInt(algCode.get(i), 0, 1));
        }
        // This pass runs second, so an OID, name or id present under both fields keeps the value
        // from field 51.
        for (int i = 0; i < oidEX.size(); i++)
        {
            String oidEXString = new String(oidEX.get(i));

            if (oidEXString.contains(KZObjectIndentifiers.KZ_id.getId()))
                isCspContainsKzOids = true;

            algKey.put(oidEXString, UtilCM.byteToInt(algIDEX.get(i), 0, 1));
            algKeyName.put(new String(nameEX.get(i)), oidEXString);
            algIdAlgCode.put(UtilCM.byteToInt(algIDEX.get(i), 0, 1), UtilCM.byteToInt(algCodeEX.get(i), 0, 1));
        }
    }

    /**Возвращает Hashtable <oid, id> для алгоритмов*/
    public Hashtable<String, Integer> getAlgKey()
    {
        return algKey;
    }

    public Hashtable<String, String> getAlgKeyName()
    {
        return algKeyName;
    }

    public Hashtable<Integer, Integer> getAlgIdAlgCode()
    {
        return algIdAlgCode;
    }

    public Boolean isAlgCode(Integer number)
    {
        return ALL_ALGORITHM_CODES_LIST.contains(number);
    }

    public Boolean isAlgId(Integer number)
    {
        return ALL_ALGORITHM_IDENTIFIERS_LIST.contains(number);
    }

    public Boolean isCspContainsKzOids()
    {
        return isCspContainsKzOids;
    }

    /**
     * With a table holding 43570 to 3, getAlgId(3) returns 43570; a code outside
     * ALL_ALGORITHM_CODES fails before the scan, and a code reached from two ids fails as a
     * collision.
     */
    public Integer getAlgId(int algCode)
    {
        Integer algId = 0;
        int entriesFound = 0;

        if (isAlgCode(algCode))
        {
            for (Map.Entry<Integer, Integer> e: algIdAlgCode.entrySet())
            {
                if (e.getValue().equals(algCode))
                {
                    algId = e.getKey();
                    entriesFound++;
                }
            }

            String message = null;

            // A found id of 0 counts as not found, since 0 is also the starting value.
            if (entriesFound == 0 || algId == 0)
            {
                message = String.format("Alg id not found for alg code \"%d\"", algCode);
                throw new RuntimeException(message);
            }
            else
            {
                if (entriesFound > 1)
                {
                    message = String.format("Collision occured. %d entries found for alg code \"%d\"", entriesFound, algCode);
                    throw new RuntimeException(message);
                }
                else
                    return algId;
            }
        }
        else
        {
            String message = String.format("Unknown algorithm code: %d", algCode);
            throw new RuntimeException(message);
        }
    }
}
