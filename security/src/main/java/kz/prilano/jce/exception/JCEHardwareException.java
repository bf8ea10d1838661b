package kz.prilano.jce.exception;

/**
 * Класс может порождаться при аппаратных исключениях, связанных с использованием аппаратных носителей.
 */
public class JCEHardwareException extends RuntimeException {
    /**
     * Создает исключение с указанием сообщения.
     *
     * @param message сообщение об ошибке
     */
    public JCEHardwareException(String message) {
        // Extends RuntimeException directly, not JCEException, so a catch of JCEException does not
        // catch hardware errors.
        super(message);
    }

    /**
     * Создает исключение с указанием сообщения и порождающего исключения.
     *
     * @param message сообщение об ошибке
     * @param cause порождающее исключение
     */
    public JCEHardwareException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Создает исключение на основе порождающего исключения.
     *
     * @param cause порождающее исключение
     */
    public JCEHardwareException(Throwable cause) {
        // The detail message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
}
