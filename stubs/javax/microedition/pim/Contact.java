/*
 * Stand-in for the JSR-75 PIM API, which no registry serves (it is the phone's own contact book).
 * A contact of the in-memory ContactList: values kept per field, stored in the list on commit().
 */
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

public class Contact implements PIMItem {
    public static final int BIRTHDAY = 101;
    public static final int EMAIL = 103;
    public static final int NAME = 106;
    public static final int PHOTO = 110;
    public static final int TEL = 115;

    private final ContactList list;
    private final Hashtable fields = new Hashtable();

    Contact(ContactList list) {
        this.list = list;
    }

    private Vector values(int field) {
        Vector v = (Vector) fields.get(Integer.valueOf(field));
        return v == null ? new Vector() : v;
    }

    /**
     * Values are stored with no check that the list supports the field or that the value's type
     * fits it, unlike JSR-75, whose add methods throw in those cases; the attributes argument is
     * also dropped.
     */
    private void add(int field, Object value) {
        Vector v = values(field);
        v.addElement(value);
        fields.put(Integer.valueOf(field), v);
    }

    public int countValues(int field) {
        return values(field).size();
    }

    public String getString(int field, int index) {
        return (String) values(field).elementAt(index);
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) values(field).elementAt(index);
    }

    public byte[] getBinary(int field, int index) {
        return (byte[]) values(field).elementAt(index);
    }

    public boolean getBoolean(int field, int index) {
        return ((Boolean) values(field).elementAt(index)).booleanValue();
    }

    public long getDate(int field, int index) {
        return ((Long) values(field).elementAt(index)).longValue();
    }

    public int getInt(int field, int index) {
        return ((Integer) values(field).elementAt(index)).intValue();
    }

    public void addString(int field, int attributes, String value) {
        add(field, value);
    }

    public void addStringArray(int field, int attributes, String[] value) {
        add(field, value);
    }

    public void addBoolean(int field, int attributes, boolean value) {
        add(field, Boolean.valueOf(value));
    }

    public void addInt(int field, int attributes, int value) {
        add(field, Integer.valueOf(value));
    }

    public void addDate(int field, int attributes, long value) {
        add(field, Long.valueOf(value));
    }

    public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(value, offset, copy, 0, length);
        add(field, copy);
    }

    public void commit() throws PIMException {
        list.commit(this);
    }
}
