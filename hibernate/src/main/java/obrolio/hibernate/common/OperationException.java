/*
 * Checked exception carrying a text reason, thrown by the tree manager's operations.
 */
package obrolio.hibernate.common;

public class OperationException extends Exception {
    public OperationException(String reason) {
        super(reason);
    }
}
