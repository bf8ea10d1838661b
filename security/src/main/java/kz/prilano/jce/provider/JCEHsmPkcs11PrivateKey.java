package kz.prilano.jce.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * Класс асимметричного ключа, управляемого HSM через PKCS#11.
 */
public class JCEHsmPkcs11PrivateKey implements ECPrivateKey {
    /**
     * Raw PKCS#11 handles; this class neither opens nor closes the session or the key object.
     */
    private long session;
    private long privateKey;
    private long mechanismId;
    private int publicKeyLen;
    /**
     * The key only stores this object and takes no lock itself; any locking is left to code that
     * uses the key.
     */
    private Object syncObject;

    /**
     * Создаёт PKCS#11 личный ключ, с синхронизированным доступом к <code>privateKey</code>
     *
     * @param session id сессии
     * @param privateKey id ключа
     * @param mechanismId id алгоритма
     * @param publicKeyLen длина публичного ключа
     * @param syncObject синхронизируемый объект
     */
    public JCEHsmPkcs11PrivateKey(long session, long privateKey, long mechanismId, int publicKeyLen, Object syncObject) {
        this.session = session;
        this.privateKey = privateKey;
        this.mechanismId = mechanismId;
        this.publicKeyLen = publicKeyLen;
        this.syncObject = syncObject;
    }

    /**
     * Создаёт PKCS#11 личный ключ, с <i>не</i> синхронизированным доступом к <code>privateKey</code>
     *
     * @param session id сессии
     * @param privateKey id ключа
     * @param mechanismId id алгоритма
     * @param publicKeyLen длина публичного ключа
     */
    public JCEHsmPkcs11PrivateKey(long session, long privateKey, long mechanismId, int publicKeyLen) {
        this(session, privateKey, mechanismId, publicKeyLen, null);
    }

    public long getSession() {
        return session;
    }

    public long getPrivateKey() {
        return privateKey;
    }

    public long getMechanismId() {
        return mechanismId;
    }

    public int getPublicKeyLen() {
        return publicKeyLen;
    }

    /**
     * Возвращает, есть ли синхронизация в этом ключе
     *
     * @return {@code true}, если доступ синхронизирован, иначе {@code false}
     */
    public boolean isSynchronized() {
        return syncObject != null;
    }

    /**
     * Возвращает синхронизируемый объект или {@code null}, если он не существует
     *
     * @return синхронизируемый объект или {@code null}
     */
    public Object getSyncObject() {
        return syncObject;
    }

    @Override
    public BigInteger getS() {
        return null;
    }

    @Override
    public String getAlgorithm() {
        // Algorithm and format are both null; the algorithm is carried only by mechanismId.
        return null;
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        // Returns an empty array, not null; no key material is exposed.
        return new byte[0];
    }

    @Override
    public java.security.spec.ECParameterSpec getParams() {
        return null;
    }
}
