/*
 * fromDataItem shares the item's map rather than decoding its bytes.
 */
package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' Wearable Data API, which needs the device's Play services and a
 * watch. Reads the map of a data item.
 */
public class DataMapItem {

    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item.dataMap);
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
