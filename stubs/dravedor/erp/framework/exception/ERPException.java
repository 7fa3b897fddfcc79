/*
 * Stand-in for the maker's framework (no registry serves it): the framework's unchecked exception.
 */
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ERPException(String message) {
        super(message);
    }

    public ERPException(String message, Throwable cause) {
        super(message, cause);
    }

    public ERPException(ERPExceptionType type, String message) {
        super(message);
    }

    public ERPException(ERPExceptionType type, String message, Throwable cause) {
        super(message, cause);
    }
}
