/*
 * Stand-in for the JSR-75 PIM API, which no registry serves. This phone has no event list:
 * PIM.openPIMList refuses it, so nothing implements it.
 */
package javax.microedition.pim;

public interface EventList extends PIMList {
}
