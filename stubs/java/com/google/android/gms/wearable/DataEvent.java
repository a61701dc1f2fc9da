/*
 * In these stubs, events come only from putDataItem and are always TYPE_CHANGED.
 */
package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' Wearable Data API, which needs the device's Play services and a
 * watch. One change of a data item.
 */
public class DataEvent {

    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_DELETED = 2;

    private final int type;
    private final DataItem item;

    DataEvent(int type, DataItem item) {
        this.type = type;
        this.item = item;
    }

    public int getType() {
        return type;
    }

    public DataItem getDataItem() {
        return item;
    }
}
