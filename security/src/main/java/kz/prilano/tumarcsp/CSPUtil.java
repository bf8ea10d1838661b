/*
 * Wraps provider calls for key containers: changing a container password, classifying a key by its
 * algorithm id, building a file-backed profile URL and producing a random reference string. The
 * class holds no state; each provider call opens a fresh context or uses the handle it is given.
 */
package kz.prilano.tumarcsp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.provider.ProviderAlgs;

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
            // Null becomes empty and both passwords are trimmed, so the length check counts only
            // the inner characters, of any kind.
            oldPass = (oldPass == null) ? "" : oldPass.trim();
            newPass = (newPass == null) ? "" : newPass.trim();
            if (newPass.length() < 7)
            {
                throw new IllegalArgumentException("The password must be more than 6 digits");
            }

            // The container opens through a URL carrying the old password; parameter 7 then
            // receives the new one as bytes in the platform default charset.
            String newURL = UtilCM.getUrl(profile, oldPass, 0);
            hProvLocal = TumarCspFunctions.cpAcquireContext(newURL, 64);
            TumarCspFunctions.cpSetProvParam(hProvLocal, 7, newPass.getBytes(), 0);
        }
        finally
        {
            // A rejected password throws before the acquire, leaving the handle at 0 and nothing
            // to release.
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
        // Keeps bits 9 to 12 only, for example 0x0A40 & 0x1E00 gives 0x0A00.
        return x & 0x1E00;
    }

    public int getTypeKey( Number hProv, Number hKey)
    {
        byte[] algId = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 7, 0);
        return getTypeKey(UtilCM.byteToInt(algId, 0, 1));
    }

    public int getTypeKey(int algId)
    {
        int type = 2;
        int isDH = 1024;
        int isRSA = 2560;

        // Returns 2 only when the masked type is 1024 or 2560, otherwise 1; with algId 0x0A40 the
        // mask gives 2560, so the result is 2, which KeyParams passes to cpGetUserKey as the key
        // spec.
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
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
    }

    /**
     * Формирование профайла по умолчанию
     * с указанием файлового хранилища
     */
    public String createProfile(String nameProfile, String pathToProfile, String passwd) {
        String profile = "";
        getFolder(pathToProfile);
       
        Number hProvLocal = TumarCspFunctions.cpAcquireContext("", 0xf0000000, LibraryWrapper.PV_TABLE);
        // The provider builds the URL from the name, file storage, the given path, the p12 format
        // and the two EC GOST algorithms; it is returned unchanged.
        profile = TumarCspFunctions.cpCreateUrl(nameProfile, "file", nameProfile, passwd, pathToProfile, "p12", ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg, ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg, hProvLocal);
        TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
        return profile;
    }

    /**
     * Формирование профайла по умолчанию
     * по пути /sdcard/TumarCSP
     */
    public String createProfile(String nameProfile, String passwd) {
        String path = "/sdcard/TumarCSP";
        return createProfile(nameProfile, path, passwd);
    }

    /**
     * Проверка наличие папки
     * Если нет то создается
     */
    private void getFolder(String path) {
        try {
            File file = new File(path);
            // File.mkdir creates only the last path element; a plain file at the path is deleted
            // and replaced by a directory, and any exception is swallowed.
            if (!file.exists())
                file.mkdir();
            if (!file.isDirectory()) {
                file.delete();
                file.mkdir();
            }
        } catch (Exception ex) {
        }

    }

    public String genReference() {

        Number hProv=0;

        StringBuilder builder = new StringBuilder();

        try {
            char[] alf = new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F','G','H','J','K','M','N','P','R','S','T','U','V','W','X','Y','Z'};

            hProv = TumarCspFunctions.cpAcquireContext("", 0xf0000000, 0);
            byte ref[] = TumarCspFunctions.cpGenRandom(hProv, 16);
            for (int i = 0; i < ref.length; i++) {

                // сужаем модуль, пока индекс не попадёт в алфавит
                byte t = (byte) 0x80;
                // t starts at -128 and halves to -64, then -32; the remainder keeps the dividend's
                // sign, so j falls below 32 within two halvings, e.g. byte 100 gives 100, 36, then
                // 4, which is '4'.
                int j = ref[i] % t;
                while (j >= alf.length) {
                    t >>= 1;
                    j = ref[i] % t;
                }
                // Negative remainders rise by the 32-symbol length: byte -70 gives -70, -38, -6,
                // then 26, which is 'U'.
                while (j < 0) {
                    j += alf.length;
                }

                builder.append(alf[j]);


            }


        } catch (Exception ex) {
            // On failure the partly built string, at most 16 characters, is still returned.
            ex.printStackTrace();
        } finally {
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
        return builder.toString();
    }
}
