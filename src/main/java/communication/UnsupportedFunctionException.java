/*
 * An unchecked exception, so methods can throw it without declaring it. Each constructor passes
 * its message and cause straight to RuntimeException.
 */
package communication;

public class UnsupportedFunctionException extends RuntimeException {
    public UnsupportedFunctionException() {
        super();
    }

    public UnsupportedFunctionException(String message) {
        super(message);
    }

    public UnsupportedFunctionException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedFunctionException(Throwable cause) {
        super(cause);
    }
}
