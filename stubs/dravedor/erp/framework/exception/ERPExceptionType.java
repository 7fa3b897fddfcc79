/*
 * Stand-in for the maker's framework (no registry serves it): the severity of an ERPException.
 */
package dravedor.erp.framework.exception;

public enum ERPExceptionType {
    ERROR, WARN
}
