/*
 * Stand-in for the JSR-75 PIM API, which no registry serves (it is the phone's own contact book).
 * One contact list, held in memory for the life of the phone; other list types are refused.
 */
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;
    public static final int READ_WRITE = 3;

    private static final PIM INSTANCE = new PIM();
    private final ContactList contacts = new ContactList();

    public static PIM getInstance() {
        return INSTANCE;
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("List type not supported: " + pimListType);
        }
        return contacts;
    }
}
