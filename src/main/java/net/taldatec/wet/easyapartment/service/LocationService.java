package net.taldatec.wet.easyapartment.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.easyapartment.util.LocationUtil;
import net.taldatec.wet.easyapartment.util.SharedPreferencesHelper;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;

import org.json.JSONObject;

/**
 * While started with saved credentials and user type "0", posts the device position every two
 * minutes.
 */
public class LocationService extends Service {

	private Handler handler = new Handler();

	Runnable task = new Runnable() {
		@Override
		public void run() {
			LocationUtil.getLocation(new LocationUtil.ILocation() {
				@Override
				public void locationCompleted(BDLocation location) {
					// A missing fix skips only this report; the task is still rescheduled below.
					if (location == null) {
						return;
					}
					String gpsLongitude =  location.getLongitude() + "";
					String gpsLatitude = location.getLatitude() + "";
					System.out.println(getTime() + "定位成功 " + gpsLongitude + " "
							+ gpsLatitude);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("method", "SendPosition");
					params.put("UserID", phone);
					params.put("UserPwd", pwd);
					params.put("Latitude", gpsLatitude);
					params.put("Longitude", gpsLongitude);
					// Type is omitted when the fix is neither GPS nor network based.
					if(location.getLocType()==BDLocation.TypeGpsLocation){
						params.put("Type", "0");
					}else if(location.getLocType()==BDLocation.TypeNetWorkLocation){
						params.put("Type", "1");
					}
					HttpTool.doPost(LocationService.this,
							"http://service.example:15000/service", params, new HttpListener() {
								@Override
								public void onComplete(JSONObject jsonObject)throws Exception {
								}
							});
				}
			});
			
			
			
			// Re-posted right after the request, not when the fix arrives, so the two-minute
			// period counts from each request. Only stopLocation ends the loop.
			handler.postDelayed(task, 2 * 60 * 1000);// 2min
		}
	};

	private String phone;
	private String pwd;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferencesHelper spf = new SharedPreferencesHelper(this);
		phone = spf.getValue("phone");
		pwd = spf.getValue("pwd");
		String userType = spf.getValue("userType");
		boolean rememberpwd = spf.getBoolean("rememberpwd", true);

		// Clear any pending run first, so repeated start commands never leave two loops posting at
		// once.
		stopLocation();

		// rememberpwd counts as true when it was never stored.
		if (rememberpwd && !TextUtils.isEmpty(phone)
				&& !TextUtils.isEmpty(pwd) && "0".equals(userType)) {
			startLocation();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public void onCreate() {
		super.onCreate();
		System.out.println(getTime() + "启动service");
		dbBdLocationListener = new MyBDLocationListener();
		mLocClient = new LocationClient(this);
	}

	private String getTime() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	public void startLocation() {
		handler.post(task);

	}

	public void stopLocation() {
		handler.removeCallbacks(task);
	}

	/**
	 * Removes the pending run so the handler stops reposting once the service is gone.
	 */
	public void onDestroy() {
		stopLocation();
		super.onDestroy();
	}

	/**
	 * Builds the same SendPosition request as the timer task.
	 */
	private class MyBDLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			String gpsLongitude = location.getLongitude() + "";
			String gpsLatitude = location.getLatitude() + "";
			// fixed test coordinates replace the received ones
			gpsLongitude = "120.22462463";
			gpsLatitude = "35.96676636";
			System.out.println(getTime() + "定位成功 " + gpsLongitude + " "
					+ gpsLatitude);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("method", "SendPosition");
			params.put("UserID", phone);
			params.put("UserPwd", pwd);
			params.put("Latitude", gpsLatitude);
			params.put("Longitude", gpsLongitude);
			if(location.getLocType()==BDLocation.TypeGpsLocation){
				params.put("Type", "0");
			}else if(location.getLocType()==BDLocation.TypeNetWorkLocation){
				params.put("Type", "1");
			}
			HttpTool.doPost(LocationService.this,
					"http://service.example:15000/service", params, new HttpListener() {
						@Override
						public void onComplete(JSONObject jsonObject)throws Exception {
						}
					});
		}
	}

	private MyBDLocationListener dbBdLocationListener;
	private LocationClient mLocClient;
}
