package net.taldatec.wet.easyapartment.util;

import android.app.Activity;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.util.List;

/**
 * 单次定位
 */
public class LocationUtil {
    /**
     * Set only on a GPS or network fix. It stays null until the first such fix.
     */
    private static BDLocation cacheLocation;

    public interface ILocation {
        void locationCompleted(BDLocation location);
    }

    /**
     * 上一次定位成功的位置
     */
    public static BDLocation getCacheLocation() {
        return cacheLocation;
    }

    /**
     * 定位一次, 回调位置, 失败时回调 null; 定位用最上面那个打开着的 Activity 的应用 Context
     */
    public static void getLocation(final ILocation iLocation) {
        List<Activity> activityList = ActivityManager.getInstance().getActivityList();
        // With no open activity there is no Context. The callback then gets null synchronously,
        // before getLocation returns.
        if (activityList.isEmpty()) {
            iLocation.locationCompleted(null);
            return;
        }
        // Each call makes a new client. The application context keeps the client from holding the
        // activity.
        final LocationClient client = new LocationClient(activityList.get(activityList.size() - 1).getApplicationContext());
        client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Stopping on the first answer makes this a single fix. Any other result type is
                // reported as null and leaves the cache as it was.
                client.stop();
                if (location != null && (location.getLocType() == BDLocation.TypeGpsLocation
                        || location.getLocType() == BDLocation.TypeNetWorkLocation)) {
                    cacheLocation = location;
                } else {
                    location = null;
                }
                iLocation.locationCompleted(location);
            }
        });
        client.start();
    }
}
