// Stand-in for the outside Amazon in-app purchasing item type, which cannot be had here. Only the
// kinds of item are given.
package com.amazon.inapp.purchasing;

public class Item {

    public enum ItemType {
        CONSUMABLE,
        ENTITLED,
        SUBSCRIPTION
    }
}
