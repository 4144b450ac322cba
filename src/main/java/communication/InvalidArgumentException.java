package communication;

/**
 * Thrown by the descriptors when JSON does not have the expected shape. Unchecked, and a direct
 * RuntimeException, so JSONDecoder passes it through unwrapped to the callers that catch it.
 */
public class InvalidArgumentException extends RuntimeException {
    public InvalidArgumentException() {
        super();
    }

    public InvalidArgumentException(String message) {
        super(message);
    }

    public InvalidArgumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidArgumentException(Throwable cause) {
        super(cause);
    }
}
