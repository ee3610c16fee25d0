// Stands in for the Baidu location SDK's LocationClient: hands on to Android's LocationManager. start() reports
// the last known GPS fix, else the network one (null when neither is known), once, on the main looper, to the
// registered listeners.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private LocationManager locationManager;
    private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private Handler handler = new Handler(Looper.getMainLooper());

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        BDLocation location = null;
        // Only a cached fix is read and no new one is requested, unlike Baidu's SDK, which locates
        // the device.
        Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (gps != null) {
            location = new BDLocation(gps.getLatitude(), gps.getLongitude(), BDLocation.TypeGpsLocation);
        } else {
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (network != null) {
                location = new BDLocation(network.getLatitude(), network.getLongitude(), BDLocation.TypeNetWorkLocation);
            }
        }
        final BDLocation result = location;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onReceiveLocation(result);
                }
            }
        });
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
