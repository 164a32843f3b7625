/*
 * Stand-in for the phone maker's framework class miui.reflect.IllegalArgumentException (not on
 * these machines): the unchecked exception PermissionGrantHelper throws for a missing argument.
 */
package miui.reflect;

public class IllegalArgumentException extends java.lang.IllegalArgumentException {
    public IllegalArgumentException(String message) {
        super(message);
    }
}
