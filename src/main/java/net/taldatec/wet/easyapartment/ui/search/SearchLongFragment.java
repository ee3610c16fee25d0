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
	private HouseTypePopupWindow.MyAdapter adapter1;
	private HouseTypePopupWindow.MyAdapter adapter2;

	private SimpleBean city;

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
		final GridView gridView1=(GridView) view.findViewById(R.id.search_housetype_name_gv1);
		adapter1 = new HouseTypePopupWindow.MyAdapter(context,CommonData.getHouseTypeNameList());
		if(js==null||js.isEmpty()){
			js=new ArrayList<SimpleBean>();
			js.add(new SimpleBean(null,"不限"));
		}
		adapter1.setCheckedList(js);
		final FrameLayout nameFrameLayout=(FrameLayout)view.findViewById(R.id.search_housetype_name_fl1);
		gridView1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
    		@Override
			public void onGlobalLayout() {
				if(gridView1.getWidth()>0){
					CustomTableView view=new CustomTableView(context,
							gridView1.getWidth(),
							gridView1.getHeight(), gridView1.getNumColumns(), adapter1.getCount());
					nameFrameLayout.addView(view);
					if (Build.VERSION.SDK_INT >= 16) {
						gridView1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						gridView1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}

			}
		});
		gridView1.setAdapter(adapter1);
		final GridView gridView2=(GridView)view.findViewById(R.id.search_housetype_name_gv);
		adapter2 = new HouseTypePopupWindow.MyAdapter(context, CommonData.getHouseZPFSList());
		if(zpfs==null||zpfs.isEmpty()){
			zpfs=new ArrayList<SimpleBean>();
			zpfs.add(new SimpleBean(null,"不限"));
		}
		adapter2.setCheckedList(zpfs);
		final FrameLayout frameLayout=(FrameLayout)view.findViewById(R.id.search_housetype_name_fl);
		gridView2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				if(gridView2.getWidth()>0){
					CustomTableView view=new CustomTableView(context,
							gridView2.getWidth(),
							gridView2.getHeight(), gridView2.getNumColumns(), adapter2.getCount());
					frameLayout.addView(view);
					if (Build.VERSION.SDK_INT >= 16) {
						gridView2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						gridView2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}

			}
		});
		gridView2.setAdapter(adapter2);
		try {
			String str=new SharedPreferencesHelper(context).getValue("yc_getregion_byip");
			JSONObject body=new JSONObject(str);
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
		getCityByIP();
		return view;
	}
	private void getCityByIP(){
		LocationUtil.getLocation(new LocationUtil.ILocation() {
			@Override
			public void locationCompleted(BDLocation bdLocation) {
				BDLocation bdLocation1=bdLocation;
				if(bdLocation1==null){
					bdLocation1=LocationUtil.getCacheLocation();
				}
				//获取用户城市
				if(bdLocation1!=null) {
					SearchShortFragment.getCityCode(context, bdLocation1, new HttpListener(context) {
						@Override
						public boolean onResult(String s, JSONObject obj, AjaxStatus status) throws Exception {
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("method", "yc_getregion_byip");
							JSONObject result = obj.optJSONObject("result");
							if (result != null) {
								JSONObject addressComponent = result.optJSONObject("addressComponent");
								if (addressComponent != null) {
									params.put("citycode", addressComponent.optString("adcode"));
									HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", params, new HttpListener(context) {
										@Override
										public void onComplete(JSONObject from) throws Exception {
											JSONObject body = from.optJSONObject("body");
											if (body != null) {
												String id = body.optString("regioncode");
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
			case R.id.titlelayout_left_btn:
				context.finish();
				break;
			case R.id.search_nearby:
				LocationUtil.getLocation(new LocationUtil.ILocation() {
					@Override
					public void locationCompleted(BDLocation bdLocation) {
						BDLocation bdLocation1=bdLocation;
						if(bdLocation1==null){
							bdLocation1=LocationUtil.getCacheLocation();
						}
						Intent i=new Intent(context, SearchListLongActivity.class);
						if(bdLocation1!=null) {
							i.putExtra("latitude", "" + bdLocation1.getLatitude());
							i.putExtra("longitude", "" + bdLocation1.getLongitude());
						}else{
							Toast.makeText(context, "GPS定位失败", Toast.LENGTH_SHORT).show();
						}
						try {
							String str=new SharedPreferencesHelper(context).getValue("yc_getregion_byip");
							JSONObject body=new JSONObject(str);
							String id=body.optString("regioncode");
							if(!TextUtils.isEmpty(id)){
								SimpleBean c=new SimpleBean();
								c.id=body.optString("regioncode");
								c.name=body.optString("regionname");
								c.label=body.optString("phoneticize");
								city=c;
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
				if(SearchShortFragment.cityList==null||SearchShortFragment.cityList.isEmpty()) {
					context.showProgress();
					SearchShortFragment.getCity(context);
				}else {
					new CityDialog(context, SearchShortFragment.cityList, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView,
												int position, long id) {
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
				js=(ArrayList<SimpleBean>) adapter1.getCheckedList();
				if(js!=null&&!js.isEmpty()) {
					intent.putExtra("js", js);
				}
				zpfs=(ArrayList<SimpleBean>) adapter2.getCheckedList();
				if(zpfs!=null&&!zpfs.isEmpty()) {
					intent.putExtra("zpfs", zpfs);
				}
				intent.putExtra("keywords", ((TextView)view.findViewById(R.id.search_date_keywords)).getText().toString());
				startActivity(intent);
				break;
			default:
				break;
		}
	}
}
