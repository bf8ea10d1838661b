package kz.prilano.jce.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс личного ключа на основе эллиптической кривой, доступного через хендлы провайдера и ключа TumarCSP.
 */
public class JCEECPrivateKey implements ECPrivateKey, AutoCloseable {

    /**
     * Отрабатывает вызов финализатора. При финализации вызывается метод {@link JCEECPrivateKey#close()},
     * который закрывает хендлы ключа и провайдера. Метод защищен, то есть может быть переопределен
     * в дочерних классах.
     * @throws Throwable в случае ошибки финализации родительского класса
     */
    @Override
    protected void finalize() throws Throwable {
        // close() catches every Throwable and zeroes both handles, so finalizing a key that was
        // already closed does nothing more.
        close();
        super.finalize();
    }

    /**
     * Профиль по хранилищу ключей
     */
    private String profile="";
    /**
     * Хендлер ключа
     */
    private Number hKey=0;

    /**
     * Хендлер провайдера
     */
    private Number hProv=0;

    private String algorithm;

    private CSPUtil cspUtil;

    /**
     * Конструирует личный ключ на основании хендлеров провайдера и ключа и профиля.
     * @param prof профиль класса
     * @param prov хендлер провайдера, под которым создаётся ключ
     * @param key хендлер ключа, на основании которого создаётся ключ
     */
    public JCEECPrivateKey(String prof, Number prov, Number key) {
        this(prof, prov, key, "ECGAMMAKEY");
    }

    /**
     * The key takes over both handles: close and closeHandle destroy the key and release the
     * provider context, so callers should not release them separately.
     */
    public JCEECPrivateKey(String prof, Number prov, Number key, String algorithm) {
        this.cspUtil = new CSPUtil();
        this.profile = prof;
        this.hKey = key;
        this.hProv = prov;
        this.algorithm = algorithm;
    }

    /**
     * Задаёт имя активного профиля и хранилища.
     * @param prof профиль
     */
    public void setProfile(String prof) {
        this.profile=prof;
    }

    /**
     * Возвращает имя активного профиля, используемого для ключа.
     * @return строковое представление профиля
     */
    public String getProfile()
    {
        return this.profile;
    }

    /**
     * Задаёт хендлеры провайдера и ключа.
     * @param prov хендлер провайдера
     * @param key хендлер ключа
     */
    public void setHandleKey(int prov,int key) {
        // Replaces the handles without releasing the previous ones; close them first if this key
        // owns them.
        this.hKey = key;
        this.hProv = prov;
    }


    /**
     * Возвращает хендлер ключа
     * @return хендлер ключа
     */
    public Number getHandleKey() {
        return this.hKey;
    }

    /**
     * Возвращает хендлер провайдера
     * @return хендлер провайдера
     */
    public Number getHandleProv() {
        return this.hProv;
    }

    /**
     * Производит закрытие хендлеров ключа и провайдера.
     * Хендлер ключа закрывается первым, хендлер провайдера вторым соответственно.
     */
    public void closeHandle() {


        // Unlike close, a failure from cpDestroyKey propagates here and leaves both handles set,
        // so the provider context is not released.
        if (this.hKey.longValue()!=0)
            TumarCspFunctions.cpDestroyKey(this.hProv,this.hKey);
        this.hKey = 0;


        if (this.hProv.longValue()!=0)
            TumarCspFunctions.cpReleaseContext(this.hProv,0);
        this.hProv= 0;
    }

    /**
     * The secret value stays behind the TumarCSP handles; callers get null here and an empty array
     * from getEncoded.
     */
    @Override
    public BigInteger getS() {
        return null;
    }

    @Override
    public String getAlgorithm() {
        return this.algorithm;
    }

    @Override
    public String getFormat() {
        // Returns the profile, not the name of an encoding format.
        return this.profile;
    }

    @Override
    public byte[] getEncoded() {
        return new byte[0];
    }

    @Override
    public java.security.spec.ECParameterSpec getParams() {
        return null;
    }

    /**
     * Возвращает тип алгоритма сконструированного ключа.
     * @return тип алгоритма ключа
     */
    public int getAlgType() {
        // Needs open handles; after close both are 0.
        return cspUtil.getTypeKey(this.hProv, this.hKey);
    }

    @Override
    public String toString() {
        return "JCEECPrivateKey{" +
                "algorithm=" + algorithm +
                ", profile=" + profile +
                ", hKey=" + hKey +
                ", hProv=" + hProv +
                '}';
    }

    @Override
    public void close() {
        // Each step catches Throwable, so a failed destroy still lets the context be released;
        // both handles end at 0, and a second call does nothing.
        try{
            if (this.hKey.longValue()!=0)
                TumarCspFunctions.cpDestroyKey(this.hProv,this.hKey);
        }
        catch (Throwable e){}
        this.hKey = 0;
        try {
            if (this.hProv.longValue() != 0)
                TumarCspFunctions.cpReleaseContext(this.hProv, 0);
        }
        catch (Throwable e){}
        this.hProv = 0;
    }
}
