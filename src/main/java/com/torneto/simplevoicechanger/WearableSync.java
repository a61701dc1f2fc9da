/*
 * Links the phone-side activity with a wearable via data items. After initClient builds the
 * client, connect starts it, and the listener is added only once connected. The listener then
 * turns changes at /state_phone into setRecording calls on the activity, and sendStateToWearable
 * puts a state int at /state_wearable. disconnect removes the listener and closes the client.
 */
package com.torneto.simplevoicechanger;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.Iterator;

public class WearableSync implements
		DataApi.DataListener {

	
	private GoogleApiClient client;
	private MainActivity activity;
	Context context;

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		Iterator<DataEvent> events = dataEvents.iterator();
		while (events.hasNext()) {
			DataEvent ev = events.next();
			if (ev.getType() == DataEvent.TYPE_CHANGED) {
				DataItem item = ev.getDataItem();
				// Only an exact path match counts; other paths and deleted events are ignored.
				if (item.getUri().getPath().compareTo("/state_phone") == 0) {
					DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
					
					if (activity != null) {
						// A state of 0 means recording is on, and any other value turns it off; a
						// missing key reads as 0.
						activity.setRecording(dataMap.getInt("com.torneto.simplevoicechanger.state") == 0);
					}
				}
			} else if (ev.getType() == DataEvent.TYPE_DELETED) {

			}
		}
	}

	public void sendStateToWearable(int state) {
		PutDataMapRequest mapRequest = PutDataMapRequest.create("/state_wearable");
		mapRequest.getDataMap().putInt("com.torneto.simplevoicechanger.state", state);

		mapRequest.b();
		PutDataRequest req = mapRequest.asPutDataRequest();

		// The put is started and its result is not awaited or checked.
		Wearable.DataApi.putDataItem(client, req);
	}

	public void initClient(MainActivity activity) {
		this.activity = activity;
		this.context = activity;
		
		client  = new GoogleApiClient.Builder(activity)
		 .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
             @Override
             public void onConnected(Bundle connectionHint) {
                 Wearable.DataApi.addListener(client, WearableSync.this);
             }

             @Override
             public void onConnectionSuspended(int cause) {

             }
         })
		 .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {

            }
        })
         .addApi(Wearable.API)
         .build();   
               
	}

	/**
	 * This does nothing until initClient has built the client.
	 */
	public void connect() {
		if (client != null) {			
			client.connect();			
		}
	}
	
	public void disconnect() {
		// The listener is added only once connected; a client still connecting is disconnected too,
		// so onConnected never comes to add it.
		if (client != null) {
			if (client.isConnected()) {
				Wearable.DataApi.removeListener(client, this);
			}
			client.disconnect();
		}
	}
}
