/*
 * Exception that carries an optional cause in its own field and reports that cause only through
 * getMessage.
 */
package unnamed;

/**
 * An exception that can be chained.
 */
public final class ChainedException extends Exception {

    private Throwable cause;

    public ChainedException(String message) {
        super(message);
    }

    public ChainedException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    public String getMessage() {
        if (cause == null) {
            return super.getMessage();
        } else {
            // With message "x" and a cause, this returns "x : (", then the cause's toString, then
            // ")".
            return new StringBuffer().append(super.getMessage()).append(" : (")
                    .append(cause).append(")").toString();
        }
    }

}
