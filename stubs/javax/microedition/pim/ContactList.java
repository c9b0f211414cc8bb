/*
 * Stand-in for the JSR-75 PIM API, which no registry serves (it is the phone's own contact book).
 * The phone's contacts, in memory; the fields it supports are NAME (a 5-part string array),
 * EMAIL and TEL (strings), BIRTHDAY (a date) and PHOTO (binary).
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class ContactList implements PIMList {
    private static final int[] FIELDS = {Contact.NAME, Contact.EMAIL, Contact.TEL, Contact.BIRTHDAY, Contact.PHOTO};
    private final Vector contacts = new Vector();

    ContactList() {
    }

    public Contact createContact() {
        return new Contact(this);
    }

    public synchronized Enumeration items() {
        return ((Vector) contacts.clone()).elements();
    }

    public int[] getSupportedFields() {
        return (int[]) FIELDS.clone();
    }

    public boolean isSupportedField(int field) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == field) {
                return true;
            }
        }
        return false;
    }

    public int getFieldDataType(int field) {
        if (field == Contact.NAME) {
            return PIMItem.STRING_ARRAY;
        }
        if (field == Contact.EMAIL || field == Contact.TEL) {
            return PIMItem.STRING;
        }
        if (field == Contact.BIRTHDAY) {
            return PIMItem.DATE;
        }
        if (field == Contact.PHOTO) {
            return PIMItem.BINARY;
        }
        throw new IllegalArgumentException("Field not supported: " + field);
    }

    synchronized void commit(Contact contact) {
        if (!contacts.contains(contact)) {
            contacts.addElement(contact);
        }
    }

    public void close() throws PIMException {
    }
}
