package kz.prilano.tumarcsp;

import java.io.File;
import java.io.Serializable;

import kz.prilano.core.UtilCM;

public class CSPUtil implements Serializable {
    /**
     * Смена пароля на определенном профайле
     */
    public void changePasswd(String profile, String pass, String newPass) {
        pass = pass == null ? "" : pass.trim();
        newPass = newPass == null ? "" : newPass.trim();

        Number hProv = 0;
        // The check runs after trimming, so surrounding spaces do not count toward the minimum of
        // seven characters.
        if (newPass.length() < 7) {
            throw new IllegalArgumentException("The password must be more than 6 digits");
        } else {
            System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! " + profile);
            String newURL = UtilCM.getUrl(profile, pass, 0);
            // Opening the profile with the old password is the password check: a zero handle means
            // the password was rejected.
            hProv = TumarCspFunctions.cpAcquireContext(newURL, 0, LibraryWrapper.PV_TABLE);

            System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! " + hProv.intValue());

            if (hProv.intValue() != 0) {
                // Parameter 7 receives the new password as bytes in the platform default charset.
                TumarCspFunctions.cpSetProvParam(hProv, 7, newPass.getBytes(), 0);
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            } else
                throw new IllegalArgumentException("Old password is incorrect");
        }
    }

    private int getAlgType(int x) {
        return x & 0x1e00;
    }

    /**
     * Получение типа ключа: 2 для DH и RSA, иначе 1
     */
    public int getTypeKey(Number hProv, Number hKey) {
        // Key parameter 7 is read as a big-endian int.
        byte[] algId = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 7, 0);
        int result = UtilCM.byteToInt(algId, 0, 1);
        return getTypeKey(result);
    }

    /**
     * Получение типа ключа: 2 для DH и RSA, иначе 1
     */
    public int getTypeKey(int algId) {
        // For example, 0xA400 masks to 0x0400 and gives 2. Any id whose masked bits are neither
        // 0x0400 nor 0x0a00 gives 1.
        int type = 2;
        int isDH = 0x0400 << 0;
        int isRSA = 0x0a00;
        if (getAlgType(algId) == isDH || getAlgType(algId) == isRSA) {
            type = 2;
        } else {
            type = 1;
        }
        return type;
    }

    /**
     * Формирование профайла по умолчанию
     * с указанием файлового хранилища
     */
    public String createProfile(String nameProfile, String pathToProfile, String passwd) {
        String profile = "";
        // Runs first so that the storage folder exists before the profile is created.
        getFolder(pathToProfile);
       
        Number hProvLocal = TumarCspFunctions.cpAcquireContext("", 0xf0000000, LibraryWrapper.PV_TABLE);
        profile = TumarCspFunctions.cpCreateUrl(nameProfile, "file", nameProfile, passwd, pathToProfile, "p12", 41029, 43578, hProvLocal);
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
        // A plain file at this path is deleted and replaced by a folder. mkdir creates only the
        // last path level, and failures are swallowed, so a missing parent leaves no folder and
        // reports no error.
        try {
            File file = new File(path);
            if (!file.exists())
                file.mkdir();
            if (!file.isDirectory()) {
                file.delete();
                file.mkdir();
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Builds a 16-character reference from 16 random bytes over a 32-symbol alphabet that leaves
     * out I, L, O and Q. On failure, it returns whatever characters were built so far, possibly
     * none.
     */
    public String genReference() {

        Number hProv=0;

        StringBuilder builder = new StringBuilder();

        try {
            char[] alf = new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F','G','H','J','K','M','N','P','R','S','T','U','V','W','X','Y','Z'};
            byte[] buffer = new byte[800];

            hProv = TumarCspFunctions.cpAcquireContext("", 0xf0000000, 0);
            byte ref[] = TumarCspFunctions.cpGenRandom(hProv, 16);
            for (int i = 0; i < ref.length; i++) {

                // сужаем модуль, пока индекс не попадёт в алфавит
                byte t = (byte) 0x80;
                // The byte cast makes t start at -128, and % keeps the sign of the dividend. For
                // example, 100 % -128 = 100, then 100 % -64 = 36, then 100 % -32 = 4, which gives
                // '4'.
                int j = ref[i] % t;
                while (j >= alf.length) {
                    t >>= 1;
                    j = ref[i] % t;
                }
                // Negative values are raised by 32: for example, -3 becomes 29, which is 'X'.
                // Overall, the index equals the byte's low five bits, so every symbol is equally
                // likely.
                while (j < 0) {
                    j += alf.length;
                }

                builder.append(alf[j]);


            }


        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even after a failure, in which case hProv may still be 0.
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
        return builder.toString();
    }

}
