/*
 * Base for items that carry a fixed integer ID and sort ascending by it; Integer.compare avoids
 * the overflow subtraction could give.
 */
package com.valvotia.dof.core.interfaces;

public abstract class Item implements Comparable<Item> {
    private final int itemID;

    protected Item(int itemID) {
        this.itemID = itemID;
    }

    public int getItemID() {
        return itemID;
    }

    @Override
    public int compareTo(Item other) {
        return Integer.compare(itemID, other.itemID);
    }
}
