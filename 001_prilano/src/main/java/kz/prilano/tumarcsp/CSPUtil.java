package kz.prilano.tumarcsp;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import kz.prilano.core.UtilCM;

/**
 * Вспомогательный класс для работы с контейнерами
 */
public class CSPUtil implements Serializable
{
    /**Меняет пароль к контейнеру
     * @param oldPass - старый пароль
     * @param newPass - новый пароль
     * @throws RuntimeException
     */
    public void changePasswd(String profile, String oldPass, String newPass)
    {
        Number hProvLocal = 0;
        try
        {
            // Null becomes empty, and both passwords are trimmed, so leading and trailing spaces
            // are never part of a password.
            oldPass = (oldPass == null) ? "" : oldPass.trim();
            newPass = (newPass == null) ? "" : newPass.trim();
            // This is checked before any context is opened: the new password needs at least 7
            // characters after trimming.
            if (newPass.length() < 7)
            {
                throw new IllegalArgumentException("The password must be more than 6 digits");
            }

            String newURL = UtilCM.getUrl(profile, oldPass, 0);
            hProvLocal = TumarCspFunctions.cpAcquireContext(newURL, 64);
            // Parameter 7 receives the new password as bytes in the platform default charset.
            TumarCspFunctions.cpSetProvParam(hProvLocal, 7, newPass.getBytes(), 0);
        }
        finally
        {
            if (hProvLocal.longValue() != 0)
            {
                TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
            }
        }
    }

    /** @return возвращает расширенный тип алгоритма
    0x0200 - алгоритмы шифрования симметричным ключом
    0x0400 - алгоритмы электронной цифровой подписи
    0x0800 - алгоритмы хэширования
    0x1000 - алгоритмы обмена ключами
     */
    private int getAlgType(int x)
    {
        // 0x1E00 is the union of the four type bits 0x0200, 0x0400, 0x0800 and 0x1000. Example:
        // 0x0A1F & 0x1E00 = 0x0A00 (2560).
        return x & 0x1E00;
    }

    public int getTypeKey( Number hProv, Number hKey)
    {
        byte[] algId = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 7, 0);
        int result = UtilCM.byteToInt(algId, 0, 1);
        return getTypeKey(result);
    }

    public int getTypeKey(int algId)
    {
        int type = 2;
        int isDH = 1024;
        int isRSA = 2560;

        // Type bits equal to 1024 or 2560 give 2, and everything else gives 1. KeyParams passes
        // the result to cpGetUserKey as the key spec.
        if (getAlgType(algId) != isDH && getAlgType(algId) != isRSA)
        {
            type = 1;
        }
        else
        {
            type = 2;
        }
        return type;
    }

    public static X509Certificate getCertFromByteArray(byte[] cert) throws CertificateException
    {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate x509cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
        return x509cert;
    }
}
