package kz.prilano.jce.exception;

/**
 * Класс может порождаться при возникновении исключительных ситуаций в JCE-провайдере и
 * разработанных на его основе компонентов.
 */
public class JCEException extends RuntimeException {
    /**
     * Создает исключение с указанием сообщения.
     *
     * @param message сообщение об ошибке
     */
    public JCEException(String message) {
        // Unchecked, so provider methods can throw it without declaring it and callers are not
        // forced to catch it.
        super(message);
    }

    /**
     * Создает исключение с указанием сообщения и порождающего исключения.
     *
     * @param message сообщение об ошибке
     * @param cause порождающее исключение
     */
    public JCEException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Создает исключение на основе порождающего исключения.
     *
     * @param cause порождающее исключение
     */
    public JCEException(Throwable cause) {
        // The detail message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
}
