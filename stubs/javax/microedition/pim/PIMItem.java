/*
 * Stand-in for the JSR-75 PIM API, which no registry serves (it is the phone's own contact book).
 * Only the members that mSync calls: the field data types, with their JSR-75 values.
 */
package javax.microedition.pim;

public interface PIMItem {
    int BINARY = 0;
    int BOOLEAN = 1;
    int DATE = 2;
    int INT = 3;
    int STRING = 4;
    int STRING_ARRAY = 5;
}
