package kz.prilano.util;

/**
 *  Класс для проверки Distinguished Name на недопустимые символы
 */
public class DNVerifier {
    /** список символов, недопустимых при формировании DN */
    public static final char[] INCORRECT_CHARS_IN_GEN = {'\\', '"', ';', '+', '<', '>', '\n' };

    /**
     * Проверка значения Distinguished Name на вхождение символов заданных константами
     *
     * @param str значение DN
     * @return true, если найден недопустимый символ
     */
    public Boolean isHaveIncorrectChar(String str) {
        // Returns true at the first forbidden character. An empty string gives false, and a null
        // argument throws NullPointerException.
        char[] strCharArray = str.toCharArray();
        for (char strChar : strCharArray) {
            for (char incorrectChar : INCORRECT_CHARS_IN_GEN) {
                if (strChar == incorrectChar) {
                    return true;
                }
            }
        }
        return false;
    }
}
