// Stands in for the Baidu location SDK's listener: LocationClient reports each position (or null) to it.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
