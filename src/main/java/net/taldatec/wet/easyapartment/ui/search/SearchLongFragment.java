/*
 * A long-term search form with two multi-select option grids, a city field, a keyword field and
 * two search buttons. Both grids use HouseTypePopupWindow.MyAdapter, and each gets a
 * CustomTableView overlay once its size is known. The city is first filled from the cached
 * yc_getregion_byip reply and then refreshed in the background. That refresh locates the device,
 * reverse-geocodes it through SearchShortFragment.getCityCode, posts the adcode to the service and
 * caches the reply. The nearby button starts SearchListLongActivity with coordinates, and confirm
 * starts it with the city, both checked lists and the keywords.
 */
package net.taldatec.wet.easyapartment.ui.search;

import android.annotation.SuppressLint;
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
import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.PullFragment;
import net.taldatec.wet.easyapartment.bean.SimpleBean;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.util.LocationUtil;
import net.taldatec.wet.easyapartment.util.SharedPreferencesHelper;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;
import net.taldatec.wet.easyapartment.view.CustomTableView;
import net.taldatec.wet.easyapartment.view.dialog.CityDialog;

import org.json.JSONObject;

public class SearchLongFragment extends PullFragment implements View.OnClickListener{
	private View view;
	private HouseTypePopupWindow.MyAdapter nameAdapter;
	private HouseTypePopupWindow.MyAdapter zpfsAdapter;

	/**
	 * Stays null until the cache, the network lookup or the city dialog sets it. While it is null,
	 * confirm leaves out the "city" extra.
	 */
	private SimpleBean city;

	/**
	 * Checked selections of the two grids. They are fields, so a rebuilt view restores what
	 * confirm last read back from the adapters.
	 */
	private ArrayList<SimpleBean> js;
	private ArrayList<SimpleBean> zpfs;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = LayoutInflater.from(context).inflate(R.layout.search_long,
				null);
		view.findViewById(R.id.search_nearby).setOnClickListener(this);
		view.findViewById(R.id.search_city).setOnClickListener(this);
		view.findViewById(R.id.search_confirm).setOnClickListener(this);
		final GridView nameGridView=(GridView) view.findViewById(R.id.search_housetype_name_gv1);
		nameAdapter = new HouseTypePopupWindow.MyAdapter(context,CommonData.getHouseTypeNameList());
		// With no earlier choice, the grid starts with a single "不限" entry whose id is null.
		if(js==null||js.isEmpty()){
			js=new ArrayList<SimpleBean>();
			js.add(new SimpleBean(null,"不限"));
		}
		nameAdapter.setCheckedList(js);
		final FrameLayout nameFrameLayout=(FrameLayout)view.findViewById(R.id.search_housetype_name_fl1);
		// The overlay needs the grid's measured size. Layout passes that report a width of 0 do
		// nothing. The first pass with a positive width adds the table once and then unregisters
		// the listener so no second table is stacked.
		nameGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
    		@Override
			public void onGlobalLayout() {
				if(nameGridView.getWidth()>0){
					CustomTableView tableView=new CustomTableView(context,
							nameGridView.getWidth(),
							nameGridView.getHeight(), nameGridView.getNumColumns(), nameAdapter.getCount());
					nameFrameLayout.addView(tableView);
					// removeOnGlobalLayoutListener only exists from API 16, so older devices use
					// the older method name.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						nameGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						nameGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}

			}
		});
		// The adapter's count must be set before the first measured layout, because the table is
		// sized from nameAdapter.getCount().
		nameGridView.setAdapter(nameAdapter);
		final GridView zpfsGridView=(GridView)view.findViewById(R.id.search_housetype_name_gv);
		zpfsAdapter = new HouseTypePopupWindow.MyAdapter(context, CommonData.getHouseZPFSList());
		if(zpfs==null||zpfs.isEmpty()){
			zpfs=new ArrayList<SimpleBean>();
			zpfs.add(new SimpleBean(null,"不限"));
		}
		zpfsAdapter.setCheckedList(zpfs);
		final FrameLayout zpfsFrameLayout=(FrameLayout)view.findViewById(R.id.search_housetype_name_fl);
		zpfsGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				if(zpfsGridView.getWidth()>0){
					CustomTableView tableView=new CustomTableView(context,
							zpfsGridView.getWidth(),
							zpfsGridView.getHeight(), zpfsGridView.getNumColumns(), zpfsAdapter.getCount());
					zpfsFrameLayout.addView(tableView);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						zpfsGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						zpfsGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}

			}
		});
		zpfsGridView.setAdapter(zpfsAdapter);
		// Shows the cached city at once. If the value is missing or is not valid JSON, the
		// exception is printed and city stays as it was.
		try {
			String cachedRegion=new SharedPreferencesHelper(context).getValue("yc_getregion_byip");
			JSONObject body=new JSONObject(cachedRegion);
			String id=body.optString("regioncode");
			if(!TextUtils.isEmpty(id)){
				city=new SimpleBean();
				city.id=body.optString("regioncode");
				city.name=body.optString("regionname");
				city.label=body.optString("phoneticize");
				((TextView)view.findViewById(R.id.search_city_tv)).setText(city.name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the cache read, so a successful lookup overwrites the cached name with a
		// fresh one.
		getCityByIP();
		return view;
	}
	/**
	 * Chains three asynchronous steps: location, then reverse geocoding, then a service lookup.
	 * Any step that yields no data simply stops the chain and leaves city unchanged.
	 */
	private void getCityByIP(){
		LocationUtil.getLocation(new LocationUtil.ILocation() {
			@Override
			public void locationCompleted(BDLocation bdLocation) {
				// Falls back to the last cached location. If that is also null, no request is
				// made.
				if(bdLocation==null){
					bdLocation=LocationUtil.getCacheLocation();
				}
				//获取用户城市
				if(bdLocation!=null) {
					SearchShortFragment.getCityCode(context, bdLocation, new HttpListener(context) {
						@Override
						public boolean onResult(String url, JSONObject jsonObject, AjaxStatus status) throws Exception {
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("method", "yc_getregion_byip");
							JSONObject result = jsonObject.optJSONObject("result");
							if (result != null) {
								JSONObject addressComponent = result.optJSONObject("addressComponent");
								if (addressComponent != null) {
									// The geocoder's adcode from result.addressComponent is sent
									// as citycode.
									params.put("citycode", addressComponent.optString("adcode"));
									HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", params, new HttpListener(context) {
										@Override
										public void onComplete(JSONObject jsonObject) throws Exception {
											JSONObject body = jsonObject.optJSONObject("body");
											if (body != null) {
												String id = body.optString("regioncode");
												// Only a reply with a non-empty regioncode is cached
												// and applied, so an empty reply keeps the previous
												// city.
												if (!TextUtils.isEmpty(id)) {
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

						@Override
						public void onComplete(JSONObject jsonObject) throws Exception {

						}
					});
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Closes the hosting screen through context.
			case R.id.titlelayout_left_btn:
				context.finish();
				break;
			case R.id.search_nearby:
				// Starts the list even when no location is found. A toast is shown and the
				// latitude and longitude extras are left out.
				LocationUtil.getLocation(new LocationUtil.ILocation() {
					@Override
					public void locationCompleted(BDLocation bdLocation) {
						if(bdLocation==null){
							bdLocation=LocationUtil.getCacheLocation();
						}
						Intent i=new Intent(context, SearchListLongActivity.class);
						if(bdLocation!=null) {
							i.putExtra("latitude", "" + bdLocation.getLatitude());
							i.putExtra("longitude", "" + bdLocation.getLongitude());
						}else{
							Toast.makeText(context, "GPS定位失败", Toast.LENGTH_SHORT).show();
						}
						// The cached region replaces city here, including one picked in the
						// dialog, and is passed as the "city" extra. A missing or bad cache only
						// skips that extra.
						try {
							String cachedRegion=new SharedPreferencesHelper(context).getValue("yc_getregion_byip");
							JSONObject body=new JSONObject(cachedRegion);
							String id=body.optString("regioncode");
							if(!TextUtils.isEmpty(id)){
								SimpleBean cachedCity=new SimpleBean();
								cachedCity.id=body.optString("regioncode");
								cachedCity.name=body.optString("regionname");
								cachedCity.label=body.optString("phoneticize");
								city=cachedCity;
								((TextView)view.findViewById(R.id.search_city_tv)).setText(city.name);
								i.putExtra("city",city);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						i.putExtra("title","附近房源");
						startActivity(i);
					}
				});
				break;
			case R.id.search_city:
				// With no city list loaded, this tap shows progress and calls getCity instead of
				// opening the dialog.
				if(SearchShortFragment.cityList==null||SearchShortFragment.cityList.isEmpty()) {
					context.showProgress();
					SearchShortFragment.getCity(context);
				}else {
					new CityDialog(context, SearchShortFragment.cityList, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView,
												int position, long id) {
							// The dialog's position indexes the same static cityList it was built
							// from.
							city=SearchShortFragment.cityList.get(position);
							((TextView)view.findViewById(R.id.search_city_tv)).setText(city.name);
						}
					}).show();
				}
				break;
			case R.id.search_confirm:
				Intent intent=new Intent(context,SearchListLongActivity.class);
				if(city!=null){
					intent.putExtra("city", city);
				}
				// The checked lists are read back into the fields so a rebuilt view restores them.
				// Each is added as an extra only when it is non-empty.
				js=nameAdapter.getCheckedList();
				if(js!=null&&!js.isEmpty()) {
					intent.putExtra("js", js);
				}
				zpfs=zpfsAdapter.getCheckedList();
				if(zpfs!=null&&!zpfs.isEmpty()) {
					intent.putExtra("zpfs", zpfs);
				}
				// Keywords are always sent, as an empty string when the field is blank.
				intent.putExtra("keywords", ((TextView)view.findViewById(R.id.search_date_keywords)).getText().toString());
				startActivity(intent);
				break;
			default:
				break;
		}
	}
}
