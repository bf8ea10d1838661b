/*
 * Holds a provider error as a number and as text, read from an open context or taken from a given
 * code.
 */
package kz.prilano.tumarcsp;

import java.io.Serializable;

import kz.prilano.core.UtilCM;

/**расшифровывает ошибку, если она возникла после функции библиотеки
 * */
public class ErrorResolver implements Serializable
{
    String errorStr = "";
    int error = 0;

    /**@param hProv - открытый маркер безопасности контекста
     * Получение системной ошибки*/
    public ErrorResolver(Number hProv)
    {
        try
        {
            TumarCspFunctions.checkLibBit();
            // Text is filled only for a nonzero code, so success leaves an empty string.
            byte[] lastError = TumarCspFunctions.cpGetProvParamByte(hProv, 55, 0, 0);
            error = UtilCM.byteToInt(lastError, 0, 1);
            if(error != 0)
                errorStr = UtilCM.array2hex(lastError);
        } catch (Exception e)
        {
            // Any failure, including the library check, stores a fixed fallback code in both
            // forms.
            errorStr = "0x800B0008";
            error = -2146762744;
        }
    }

    public ErrorResolver(int err)
    {
        error = err;
        // Lowercase hex without prefix; -1 gives ffffffff.
        errorStr = Integer.toHexString(err);
    }

    @Override
    public String toString()
    {
        return errorStr;
    }

    public int getError()
    {
        return error;
    }
}
