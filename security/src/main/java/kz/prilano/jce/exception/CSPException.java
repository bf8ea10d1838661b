/*
 * Unchecked exception that carries an ErrorResolver and appends the resolver's text to its
 * message.
 */
package kz.prilano.jce.exception;

import kz.prilano.tumarcsp.ErrorResolver;

public class CSPException extends RuntimeException {


    /**
     * Stays null only when the cause-only constructor is used, so readers must check it before
     * use.
     */
    public ErrorResolver errorRes = null;

    public CSPException(ErrorResolver errorRes, String message) {
        // The message becomes message + " [" + resolver text + "]"; errorRes.toString() runs here,
        // so a null resolver throws NullPointerException.
        super(message + " [" + errorRes.toString() + "]");
        this.errorRes = errorRes;
    }

    public CSPException(ErrorResolver errorRes, String message, Throwable cause) {
        super(message + " [" + errorRes.toString() + "]", cause);
        this.errorRes = errorRes;
    }

    public CSPException(ErrorResolver errorRes, Throwable cause) {
        // The resolver's text alone becomes the message, and the cause is kept for chaining.
        super(errorRes.toString(), cause);
        this.errorRes = errorRes;
    }

    public CSPException(ErrorResolver errorRes) {
        super(errorRes.toString());
        this.errorRes = errorRes;
    }

    public CSPException(Throwable cause) {
        super(cause);
    }



}
