/*
 * Listeners run on the putting thread before putDataItem returns, and the client is ignored; Play
 * services delivers events asynchronously.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Play services' Wearable Data API, which needs the device's Play services and a
 * watch. A put item is handed, as a changed event, to every listener added, so that a
 * run can play the watch's part by putting "/state_phone".
 */
public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    private final List<DataListener> listeners = new CopyOnWriteArrayList<DataListener>();

    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataEvent event = new DataEvent(DataEvent.TYPE_CHANGED, new DataItem(request.uri, request.dataMap));
        for (DataListener listener : listeners) {
            listener.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
        }
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
    }
}
