/*
 * Stand-in for the JSR-75 PIM API, which no registry serves (it is the phone's own contact book).
 * Only the members that mSync calls.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
