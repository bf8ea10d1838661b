/*
 * Subclass of CryptoException that adds only a no-argument constructor and one that passes a
 * message to the parent.
 */
package kz.prilano.crypto;

public class InvalidCipherTextException extends CryptoException
{
    /**
     * base constructor.
     */
    public InvalidCipherTextException()
    {
    }

    public InvalidCipherTextException(String message)
    {
        super(message);
    }
}
