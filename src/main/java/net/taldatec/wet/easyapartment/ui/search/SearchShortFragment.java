/*
 * Lets the user set a city, house types, a date range and keywords, then opens SearchListActivity
 * with whichever of these are set as intent extras. The city is first filled from a region JSON
 * cached in shared preferences under "yc_getregion_byip". It is then refreshed by a chain: get the
 * device location, reverse-geocode it through Baidu, and ask the rental service for the region by
 * adcode. That chain writes the same cache key. The city picker reads the static cityList, which
 * getCity fills and which is shared by every instance.
 */
package net.taldatec.wet.easyapartment.ui.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseActivity;
import net.taldatec.wet.easyapartment.base.PullFragment;
import net.taldatec.wet.easyapartment.bean.SimpleBean;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.util.LocationUtil;
import net.taldatec.wet.easyapartment.util.SharedPreferencesHelper;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;
import net.taldatec.wet.easyapartment.view.CustomTableView;
import net.taldatec.wet.easyapartment.view.calendarlistview.CalendarDialog;
import net.taldatec.wet.easyapartment.view.calendarlistview.DatePickerController;
import net.taldatec.wet.easyapartment.view.calendarlistview.SimpleMonthAdapter;
import net.taldatec.wet.easyapartment.view.dialog.CityDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchShortFragment extends PullFragment implements View.OnClickListener {

	/**
	 * Root view inflated in onCreateView; click handlers and callbacks look up child views through
	 * it, so they rely on onCreateView having run.
	 */
	private View view;
	/**
	 * Static, so a list loaded by any caller of getCity is reused by later fragments; it stays
	 * null until the first successful load.
	 */
	public static List<SimpleBean> cityList;
	private SimpleBean city;
	private String starttime;
	private String endtime;
	private CalendarDialog calendarDialog;
	/**
	 * House-type selection; it survives view recreation because it is only reset when null or
	 * empty.
	 */
	private ArrayList<SimpleBean> js;
	private HouseTypePopupWindow.MyAdapter nameAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = LayoutInflater.from(context).inflate(R.layout.search_short, null);

		view.findViewById(R.id.search_nearby).setOnClickListener(this);
		view.findViewById(R.id.search_city).setOnClickListener(this);
		view.findViewById(R.id.search_date).setOnClickListener(this);
		view.findViewById(R.id.search_confirm).setOnClickListener(this);

		final GridView nameGridView = ((GridView) view.findViewById(R.id.search_housetype_name_gv));
		nameAdapter = new HouseTypePopupWindow.MyAdapter(context, CommonData.getHouseTypeNameList());
		// Default selection is one entry with a null id labelled 不限.
		if (js == null || js.isEmpty()) {
			js = new ArrayList<SimpleBean>();
			js.add(new SimpleBean(null, "不限"));
		}
		nameAdapter.setCheckedList(js);
		final FrameLayout nameFrameLayout = (FrameLayout) view.findViewById(R.id.search_housetype_name_fl);
		// Adds the CustomTableView overlay only once the grid has a nonzero width, so the overlay
		// gets the real width, height, column count and item count. Removing the listener
		// afterwards keeps later layout passes from stacking extra overlays.
		nameGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				if (nameGridView.getWidth() > 0) {
					CustomTableView tableView = new CustomTableView(context, nameGridView.getWidth(), nameGridView.getHeight(), nameGridView.getNumColumns(),
							nameAdapter.getCount());
					nameFrameLayout.addView(tableView);
					// removeOnGlobalLayoutListener exists from Jelly Bean on; older devices need
					// the older removeGlobalOnLayoutListener name.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						nameGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						nameGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			}
		});
		nameGridView.setAdapter(nameAdapter);
		// If the cached text is not valid JSON, the JSONObject constructor throws and the catch
		// leaves city as it was.
		try {
			String cachedRegion = new SharedPreferencesHelper(context).getValue("yc_getregion_byip");
			JSONObject body = new JSONObject(cachedRegion);
			String id = body.optString("regioncode");
			// Only a non-empty regioncode counts as a usable cached city.
			if(!TextUtils.isEmpty(id)){
				city = new SimpleBean();
				city.id = body.optString("regioncode");
				city.name = body.optString("regionname");
				city.label = body.optString("phoneticize");
				((TextView) view.findViewById(R.id.search_city_tv)).setText(city.name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Both calls are asynchronous. Whenever getCityByIP's chain returns a non-empty
		// regioncode, it replaces city and its label, even after onCreateView returns.
		getCityByIP();
		getCity(context);
		return view;
	}

	/**
	 * Posts method yc_region_list. On a response with body.list, it replaces cityList with the
	 * entries whose code is non-empty and maps code, name and phoneticize to id, name and label.
	 * If body or list is absent, cityList is left untouched.
	 */
	public static void getCity(final BaseActivity context) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", "yc_region_list");
		HttpTool.doPost(context, "http://www.rental-api.example:15000/service", params, new HttpListener(context) {
			public void onComplete(JSONObject jsonObject) throws Exception {
				JSONObject body = jsonObject.optJSONObject("body");
				JSONArray list = body == null ? null : body.optJSONArray("list");
				if (body != null && list != null) {
					cityList = new ArrayList<SimpleBean>();
					for (int i = 0; i < list.length(); i++) {
						JSONObject json = list.optJSONObject(i);
						SimpleBean city = new SimpleBean();
						city.id = json.optString("code");
						city.name = json.optString("name");
						city.label = json.optString("phoneticize");
						if(!TextUtils.isEmpty(city.id)){
							cityList.add(city);
						}
					}
				}
			}
		});
	}

	/**
	 * Goes by the device location, not an IP address. If LocationUtil returns null, it falls back
	 * to the cached location, and with neither it does nothing.
	 */
	private void getCityByIP() {
		LocationUtil.getLocation(new LocationUtil.ILocation() {
			
			@Override
			public void locationCompleted(BDLocation location) {
				if(location==null){
					location = LocationUtil.getCacheLocation();
				}
				if (location != null) {
					getCityCode(context, location, new HttpListener(context) {

						@Override
						public void onComplete(JSONObject jsonObject) throws Exception {
						}

						// The geocoder reply has no "body" wrapper, so onResult reads
						// result.addressComponent.adcode itself and returns true; onComplete is
						// deliberately empty. If result or addressComponent is missing, no second
						// request is sent.
						public boolean onResult(String url, JSONObject jsonObject, AjaxStatus status) throws Exception {
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("method", "yc_getregion_byip");
							JSONObject result = jsonObject.optJSONObject("result");
							if (result != null) {
								JSONObject addressComponent = result.optJSONObject("addressComponent");
								if (addressComponent != null) {
									params.put("citycode", addressComponent.optString("adcode"));
									HttpTool.doPost(context, "http://www.rental-api.example:15000/service", params, new HttpListener(context) {
										public void onComplete(JSONObject jsonObject) throws Exception {
											JSONObject body = jsonObject.optJSONObject("body");
											if(body != null){
												String id = body.optString("regioncode");
												// On a non-empty regioncode, it caches the whole
												// body first so later screens and the nearby search
												// can read it, then updates city and its label.
												if(!TextUtils.isEmpty(id)){
													SharedPreferencesHelper spf = new SharedPreferencesHelper(context);
													spf.putValue("yc_getregion_byip", body.toString());
													city = new SimpleBean();
													city.id = id;
													city.name = body.optString("regionname");
													city.label = body.optString("phoneticize");
													((TextView) view.findViewById(R.id.search_city_tv)).setText(city.name);
												}
											}
										}
									});
								}
							}
							return true;
						}
					});
				}
			}
		});
	}

	/**
	 * Sends the coordinates as latitude,longitude in the query string. For example, latitude 31.2
	 * and longitude 121.5 produce location=31.2,121.5. The caller's listener receives the
	 * geocoder's JSON.
	 */
	public static void getCityCode(Context context ,BDLocation location,HttpListener httpListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mcode", "YOUR_BAIDU_MCODE");
		HttpTool.doPost(context, "http://api.map.baidu.com/geocoder/v2/?output=json&ak=YOUR_BAIDU_AK&location=" + location.getLatitude()
				+ "," + location.getLongitude(), params, httpListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlelayout_left_btn:
			context.finish();
			break;
		case R.id.search_nearby:
			// Uses the same location fallback as getCityByIP. If no location is found, the list
			// still opens, only without latitude/longitude extras, after a toast.
			LocationUtil.getLocation(new LocationUtil.ILocation() {
				
				@Override
				public void locationCompleted(BDLocation location) {
					if(location==null){
						location = LocationUtil.getCacheLocation();
					}
					Intent intent = new Intent(context, SearchListActivity.class);
					if (location != null) {
						intent.putExtra("latitude", "" + location.getLatitude());
						intent.putExtra("longitude", "" + location.getLongitude());
					} else {
						Toast.makeText(context, "GPS定位失败", Toast.LENGTH_SHORT).show();
					}
					// Attaches the cached region as the city and also makes it the fragment's
					// current city. A missing or unparsable cache skips this, and the search goes
					// on without a city.
					try {
						String cachedRegion = new SharedPreferencesHelper(context).getValue("yc_getregion_byip");
						JSONObject body = new JSONObject(cachedRegion);
						String id = body.optString("regioncode");
						if(!TextUtils.isEmpty(id)){
							SimpleBean city = new SimpleBean();
							city.id = body.optString("regioncode");
							city.name = body.optString("regionname");
							city.label = body.optString("phoneticize");
							SearchShortFragment.this.city = city;
							((TextView) view.findViewById(R.id.search_city_tv)).setText(SearchShortFragment.this.city.name);
							intent.putExtra("city", SearchShortFragment.this.city);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					intent.putExtra("title", "附近房源");
					startActivity(intent);
				}
			});
			break;
		case R.id.search_city:
			// When no list is loaded yet, this click only shows progress and starts loading. The
			// dialog appears on a later click, once cityList holds entries.
			if (cityList == null || cityList.isEmpty()) {
				context.showProgress();
				getCity(context);
			} else {
				new CityDialog(context, cityList, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The parameter named view hides the field, which is why the label lookup
						// goes through SearchShortFragment.this.view.
						city = cityList.get(position);
						((TextView) SearchShortFragment.this.view.findViewById(R.id.search_city_tv)).setText(city.name);
					}
				}).show();
			}
			break;
		case R.id.search_confirm:
			Intent intent = new Intent(context, SearchListActivity.class);
			if (city != null) {
				intent.putExtra("city", city);
			}
			// Reads the selection from the adapter at submit time and stores it back in js, so a
			// recreated view restores it.
			js = nameAdapter.getCheckedList();
			if (js != null && !js.isEmpty()) {
				intent.putExtra("js", js);
			}
			// starttime and endtime are empty or null until a range is picked, and then these
			// extras are left out.
			if (!TextUtils.isEmpty(starttime)) {
				intent.putExtra("starttime", starttime);
			}
			if (!TextUtils.isEmpty(endtime)) {
				intent.putExtra("endtime", endtime);
			}
			// Keywords are always sent, as an empty string when nothing is typed.
			intent.putExtra("keywords", ((TextView)view.findViewById(R.id.search_date_keywords)).getText().toString());
			startActivity(intent);
			break;
		case R.id.search_date:
			// The dialog and its controller are built once and reused. The controller writes
			// starttime and endtime straight into the fragment's fields.
			if (calendarDialog == null) {
				calendarDialog = new CalendarDialog(context, "选择日期");
				calendarDialog.setDatePickerController(new DatePickerController() {
					
					@Override
					public void onDayOfMonthSelected(int year, int month, int day) {
						
					}
					
					@Override
					public int getMaxYear() {
						// Allows selection up to the end of next year: the current year plus one.
						return Calendar.getInstance().get(Calendar.YEAR)+1;
					}
					
					@Override
					public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays) {
						// A null first day means the selection was cleared. The dates are then
						// reset to empty, and the placeholder text is shown instead of the from/to
						// row.
						if (selectedDays.getFirst() != null) {
							// The two picked days may arrive in either order. Comparing their
							// millisecond times and swapping them keeps starttime on the earlier
							// day.
							if (selectedDays.getFirst().getDate().getTime() > selectedDays.getLast().getDate().getTime()) {
								starttime = selectedDays.getLast().toString();
								endtime = selectedDays.getFirst().toString();
							} else {
								starttime = selectedDays.getFirst().toString();
								endtime = selectedDays.getLast().toString();
							}
							view.findViewById(R.id.search_date_ll).setVisibility(View.VISIBLE);
							view.findViewById(R.id.search_date_tv).setVisibility(View.GONE);
							((TextView)view.findViewById(R.id.search_date_from)).setText(starttime);
							((TextView)view.findViewById(R.id.search_date_to)).setText(endtime);
						}else{
							starttime = "";
							endtime = "";
							view.findViewById(R.id.search_date_ll).setVisibility(View.GONE);
							view.findViewById(R.id.search_date_tv).setVisibility(View.VISIBLE);
						}
					}
				});
			}
			calendarDialog.show();
		default:
			break;
		}
	}
}
