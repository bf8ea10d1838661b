package kz.prilano.tumarcsp;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.tumarcsp.params.StoreObjectParam;
import kz.prilano.tumarcsp.structure.CNT_PRIVATE_KEY;
import kz.prilano.x509.X509InstanceGetter;

/**Класс для доступа к информации об контейнерах
 * {@link #getCertificate()}
 * {@link #getCreateTime()}
 * {@link #getKeyAlgID()}
 * {@link #getKeyExpState()}
 * {@link #getKeyState()}
 * {@link #getObjectParam()}
 * {@link #getPublicKey()}
 * {@link #getSerialNum()}
 * {@link #getSzOID()}
 */
public class KeyParams 
{
    @Deprecated
	public static final int PK_CREATETIME = 1;
    @Deprecated
	public static final int PK_SZOID =2;
    @Deprecated
	public static final int PK_SERIALNUM = 3;
    @Deprecated
	public static final int PK_PUBLICKEY = 4;
    @Deprecated
	public static final int PK_CERTIFICATE =5;
    @Deprecated
	public static final int PK_KEYSTATE = 6;
    @Deprecated
	public static final int PK_KEY_EXP_STATE = 7;
    @Deprecated
	public static final int PK_KEY_ALGID =8;
		
	/**
	 * Number of keys in the container as reported by parameter 47. Every list below has this
	 * length, and index i in each of them describes the same key.
	 */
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
     * @param hProv - маркер безопасности. см {@link CspContext#getCspContext(String, int)}
     * @throws NoSuchProviderException - Провайдер не найден
     * @throws CertificateException - Произошла ошибка разбора сертификатов
     * @throws ParseException - ошибка парсинга времени */
    public KeyParams(Number hProv) throws NoSuchProviderException, CertificateException, ParseException
    {
        // Kept for the per-key loaders, which pass it to cpUrlToNewUrl. This class never releases
        // it.
        this.hProv = hProv;

        byte []len = TumarCspFunctions.cpGetProvParamByte(hProv, 47, 1, 0);
        length = UtilCM.byteToInt(len, 0, 1);

        byte[] pszContainerBytes = TumarCspFunctions.cpGetProvParamByte(hProv, 6, 0, 0);//TODO: check if pszContainer==null
        // Trailing null bytes are cut off before the name is built.
        pszContainer = new String(pszContainerBytes, 0, DataConverter.getSizeWithoutNulls(pszContainerBytes, 0));

        createTimeList = new Object[length];
        szOIDList = new Object[length];
        serialNumList=new Object[length];
        publicKeyList=new Object[length];
        certificateList=new Object[length];
        keyStateList=new Object[length];
        keyExpStateList=new Object[length];
        keyAlgIDList=new Object[length];
        caCertificateList = new Object[length];
        privateKeyList = new Object[length];

        // первый ключ запрашивается с флагом 1, последующие с флагом 0
        int dwFlags = 1;
        for (int i = 0; i < length; i++)
        {
            CNT_PRIVATE_KEY cntPrivateKey = TumarCspFunctions.cpGetCntPrivateKey(hProv, dwFlags);
            // Cleared after the first call, so each later call returns the next key rather than
            // the first one again.
            dwFlags = 0;
            // A time string that cannot be parsed aborts the constructor with ParseException.
            createTimeList[i] = getDate(cntPrivateKey.createTime);
            szOIDList[i] = cntPrivateKey.szOID;

            // Serial number and public key are stored as upper-case hex. A missing value leaves
            // the slot null.
            if (cntPrivateKey.getSerialNum() != null)
				serialNumList[i] = UtilCM.array2hex(cntPrivateKey.getSerialNum()).toUpperCase();

            if (cntPrivateKey.getPublicKey() != null)
                publicKeyList[i] = UtilCM.array2hex(cntPrivateKey.getPublicKey()).toUpperCase();

            if (cntPrivateKey.getCertificate() != null)
			{
                X509InstanceGetter x509InstanceGetter = new X509InstanceGetter();
				certificateList[i] = x509InstanceGetter.getX509CertificateInstance(cntPrivateKey.getCertificate());
			}

            keyStateList[i] = cntPrivateKey.state;
            keyExpStateList[i] = cntPrivateKey.exp;
            keyAlgIDList[i] = cntPrivateKey.algID;
            // Must run after serialNumList[i] and keyAlgIDList[i] are set, because both loaders
            // find the key through getIndexSN and read those slots. A key without a serial number
            // makes getCaCertificate throw IllegalArgumentException, which ends the constructor.
            caCertificateList[i] = getCaCertificate((String) serialNumList[i]);
            privateKeyList[i] = getPrivateKey((String) serialNumList[i]);
        }
    }

    /**
     * Returns the first case-insensitive match, and null slots never match. A null sn throws
     * NullPointerException.
     */
    public Integer getIndexSN(String sn) throws Exception
    {
    	for(int i = 0; i < serialNumList.length; i++)
    		if(sn.equalsIgnoreCase((String) serialNumList[i]))
    			return i;
    	
    	throw new Exception("Certificate with serial number \"" + sn + "\" not found");
    }

    public Object[] getCreateTimeList()
    {
        return createTimeList;
    }

    public  Object[] getSzOIDList()
    {
        return szOIDList;
    }

    public  Object[] getSerialNumList()
    {
        return serialNumList;
    }

    public  Object[] getPublicKeyList()
    {
        return publicKeyList;
    }

    public  Object[] getCertificateList()
    {
        return certificateList;
    }

    public  Object[] getKeyStateList()
    {
        return keyStateList;
    }

    public  Object[] getKeyExpStateList()
    {
        return keyExpStateList;
    }

    public  Object[] getKeyAlgIDList()
    {
        return keyAlgIDList;
    }

    public Object[] getCaCertificateList() { return caCertificateList;}

    /** лоадер для ca сертификата.
     * установка соединения с ключевым контейнером, и получение из него
     * ca серта для конкретного контейнера.
     * @param alias серийный номер сертификата контейнера
     * @return {@link java.security.cert.X509Certificate}
     * @see #getIndexSN(String)
     * */
    public Object getCaCertificate (final String alias)
    {
        // A null or blank alias is rejected before any container is opened.
        if (!(alias == null || alias.trim().equals("")))
        {
            int keySpec = 2;
            String urlLocal = null;
            Number hProvLocal = 0;
            Number hKey = 0;
            try
            {
                // A serial that is not found throws here. Like any failure below, it ends in a
                // printed stack trace and a null result.
                int keyAlgId = (Integer) keyAlgIDList[getIndexSN(alias)];
                keySpec = cspUtil.getTypeKey(keyAlgId);
                //находим нужный контейнер среди прочих на диске
                urlLocal = TumarCspFunctions.cpUrlToNewUrl(pszContainer, (String) serialNumList[getIndexSN(alias)], 1, hProv);
                //открываем контейнер
                hProvLocal = TumarCspFunctions.cpAcquireContext(urlLocal, 64);
                //получаем ключ или сертификат из контейнера
                hKey = TumarCspFunctions.cpGetUserKey(hProvLocal, keySpec);

                // Parameter 68 of the key holds the CA certificate. Null or empty data gives a
                // null result rather than an error.
                byte[] ca = TumarCspFunctions.cpGetKeyParamData(hProvLocal, hKey, 68, 0);
                X509Certificate caCert = null;

                if (ca != null && ca.length > 0)
                {
                    try
                    {
                        // Parsed through GammaTechProvider.PROVIDER_NAME, while
                        // CSPUtil.getCertFromByteArray uses the default X.509 factory.
                        CertificateFactory cf = CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME);
                        caCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(ca));
                    }
                    catch (CertificateException e)
                    {
                        throw new RuntimeException("Error load certificate", e);
                    }
                    catch (NoSuchProviderException e)
                    {
                        throw new RuntimeException("Error load certificate. Provider not found", e);
                    }
                }

                return caCert;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Both handles start at 0, so only what was acquired is freed. The key is
                // destroyed before its context is released.
                if (hKey.longValue() != 0)
                {
                    TumarCspFunctions.cpDestroyKey(hProvLocal, hKey);
                }
                if (hProvLocal.longValue() != 0)
                {
                    TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
                }
            }
        }
        else
        {
            throw new IllegalArgumentException("CA Certificate not found. Alias is null or empty. Alias: " + alias);
        }

        return null;
    }

    public Object[] getPrivateKeyList()
    {
        return privateKeyList;
    }

    /** лоадер для приватного ключа.
     * установка соединения с ключевым контейнером, и получение из него
     * приватного ключа для конкретного контейнера.
     * @param alias серийный номер сертификата контейнера
     * @return {@link java.security.Key}
     * @see #getIndexSN(String)
     * */
    public Object getPrivateKey (final String alias)
    {
        if (!(alias == null || alias.trim().equals("")))
        {
            Number hProvLocal = 0;
            try
            {
                int keyAlgId = (Integer) keyAlgIDList[getIndexSN(alias)];
                int keySpec = cspUtil.getTypeKey(keyAlgId);
                //находим нужный контейнер среди прочих на диске
                String urlLocal = TumarCspFunctions.cpUrlToNewUrl(pszContainer, (String) serialNumList[getIndexSN(alias)], 1, hProv);
                //открываем контейнер
                hProvLocal = TumarCspFunctions.cpAcquireContext(urlLocal, 64);
                //получаем ключ или сертификат из контейнера
                Number hKey = TumarCspFunctions.cpGetUserKey(hProvLocal, keySpec);
                // The context and key handles stay open here and are handed to the returned key
                // object.
                return new JCEECPrivateKey(urlLocal, hProvLocal, hKey);
            }
            catch (Exception e)
            {
                // Any failure, including an unknown serial, prints a stack trace and returns null,
                // after releasing the context if it was opened.
                if (hProvLocal.longValue() != 0)
                    TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
                e.printStackTrace();
            }
        }
        else
        {
            throw new IllegalArgumentException("Private key not found. Alias is null or empty. Alias: " + alias);
        }

        return null;
    }

	/**
	 * @return Возвращает количество контейнеров
	 */
	public int getLength() 
	{
		return length;
	}

    public Date getDate(final String time) throws ParseException
    {
        return DateUtils.getInstance().stringToDate(time);
    }

    /**
     * Wraps the array without copying it, so later changes to the array show through. A non-array
     * argument throws IllegalArgumentException, and calling nextElement past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Enumeration makeEnumeration(final Object obj)
    {
        Class type = obj.getClass();
        if (!type.isArray())
        {
            throw new IllegalArgumentException(obj.getClass().toString());
        }
        return new Enumeration()
        {
            int size = Array.getLength(obj);
            int cursor;

            public boolean hasMoreElements()
            {
                return cursor < size;
            }

            public Object nextElement()
            {
                return Array.get(obj, cursor++);
            }
        };
    }

    /**
     * @return Enumeration с датами создания контейнеров
     * */
    public Enumeration getCreateTime()
    {
        return makeEnumeration(createTimeList);
    }

    /**
     * @return Возращает идентификатор объекта
     */
    public Enumeration getSzOID()
    {
        return makeEnumeration(this.szOIDList);
    }

    /**
     * @return Возвращает серийный номер сертификата.
     */
    public Enumeration getSerialNum()
    {
		return makeEnumeration(this.serialNumList);
    }
    
    /**
     * @return Возвращает открытый ключ.
     */
    public Enumeration getPublicKey() 
    {
		return makeEnumeration(this.publicKeyList);
	}
    
    /**
     * @return Возращает Enumeration экземпляров java.security.cert.X509Certificate.
     */
    public Enumeration getCertificate() 
    {
		return makeEnumeration(this.certificateList);		
	}
    
    /**
     * @return Возвращает Enumeration контейнеров у которых должен быть установлен бит: <br>
     * CNT_STATE_ALTERED (0x0001) Измен ключа 0x0001 <br>
     * CNT_STATE_PRIVATE (0x0002) Закр ключ имее 0x0002 <br>
     * CNT_STATE_IMPORT  (0x0004) Импорт ключа 0x0004
     */
    public Enumeration getKeyState() 
    {
		return makeEnumeration(this.keyStateList);
	}

    /**
     * @return Возвращает Enumeration срока действия контейнеров ключей
     * */
    public Enumeration getKeyExpState()
    {
        return makeEnumeration(this.keyExpStateList);
    }
    
    /**
     * @return Возвращает Enumeration идентификаторов алгоритмов
     */
    public Enumeration getKeyAlgID() 
    {
        return makeEnumeration(this.keyAlgIDList);
	}

    /**
     * @return Возвращает список описаний контейнеров
     */
    public Enumeration getObjectParam()
    {
        List<StoreObjectParam> lst = new ArrayList<StoreObjectParam>();
        for (int i = 0; i < this.length; i++)
        {
            // One entry per key index, each built from the container name, this object and its
            // index i.
            StoreObjectParam prm = new StoreObjectParam(pszContainer, this, i);
            lst.add(prm);
        }
        return makeEnumeration(lst.toArray());
    }
}
