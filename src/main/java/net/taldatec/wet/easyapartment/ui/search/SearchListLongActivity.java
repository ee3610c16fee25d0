/*
 * Shows a paged list of long-term rental listings from a search service, under a header with a
 * keyword box, a city picker and four drop-down filters for price, house type, location by school
 * and sort order. Filter choices live in fields that getData turns into request parameters, and
 * every filter change reloads from page 1. The city comes from the launching intent or, when
 * getCruCity is set, from a location lookup that falls back to a cached region; each path ends by
 * loading listings and schools. Schools for the city feed the location popup. MyAdapter renders
 * rows and toggles favourites through collect, sending logged-out users to login and reloading
 * when they return.
 */
package net.taldatec.wet.easyapartment.ui.search;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.PullActivity;
import net.taldatec.wet.easyapartment.bean.HouseBean;
import net.taldatec.wet.easyapartment.bean.SchoolBean;
import net.taldatec.wet.easyapartment.bean.SimpleBean;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.ui.me.LoginActivity;
import net.taldatec.wet.easyapartment.ui.web.WebActivity;
import net.taldatec.wet.easyapartment.util.LocationUtil;
import net.taldatec.wet.easyapartment.util.SharedPreferencesHelper;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;
import net.taldatec.wet.easyapartment.util.net.SimpleImageLoader;
import net.taldatec.wet.easyapartment.view.dialog.CityDialog;
import net.taldatec.wet.easyapartment.view.dialog.SearchDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 长租租房
 */
public class SearchListLongActivity extends PullActivity implements
		View.OnClickListener {
	private ListView listView;
	private View headerView;

	/**
	 * Current rows shown by MyAdapter; replaced on refresh and appended to on load-more, and null
	 * until the first response arrives.
	 */
	private List<HouseBean> list;
	private MyAdapter adapter;

	/**
	 * Number of pages already loaded: a refresh resets it to 1 and a successful load-more
	 * increments it, so the next load-more asks for page beginindex + 1.
	 */
	private int beginindex = 1;

	/**
	 * Coordinates sent as y and x when no sort order is chosen; set from the intent or a picked
	 * school, and cleared by the "不限" location choice.
	 */
	private String latitude;
	private String longitude;

	/**
	 * The popups are built lazily on first tap and then reused, so they keep their selections
	 * between openings.
	 */
	private PricePopupWindow pricePopupWindow;

	private HouseTypePopupWindow1 houseTypePopupWindow;

	/**
	 * Built from schoolList1 and schoolList2 at creation time, so it is reset to null when the
	 * city changes to force a rebuild with the new schools.
	 */
	private LocationPopupWindow locationPopupWindow;

	/**
	 * Reuses PricePopupWindow with the sort list instead of prices; its choice goes into order.
	 */
	private PricePopupWindow sortPopupWindow;

	private SimpleBean hprice;// 价格

	private String keywords;// 关键词

	private SimpleBean city;// 城市

	/**
	 * Selected options from the house-type popup; their ids are joined with commas into request
	 * parameters by getData.
	 */
	private ArrayList<SimpleBean> zpfs;// 租赁方式

	private ArrayList<SimpleBean> js;// 居室

	private ArrayList<SimpleBean> czts;// 出租特色

	/**
	 * Anchor view under which every filter popup drops down.
	 */
	private View search_bars;

	private SimpleBean order;// 排序

	/**
	 * Schools from getSchool with categoryid "0"; schoolList2 holds those with "1". Both stay null
	 * until a school response arrives.
	 */
	private List<SchoolBean> schoolList1;

	private List<SchoolBean> schoolList2;

	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		listView = (ListView) findViewById(R.id.home_lv);
		// Registers the list with the pull-to-refresh base so onRefresh and onLoadingMore are
		// called for it.
		setRefreshView(listView);
		bindLoadingView(listView);

		// All of these extras are optional; missing ones stay null and getData leaves the matching
		// parameter out.
		latitude = getIntent().getStringExtra("latitude");

		longitude = getIntent().getStringExtra("longitude");

		keywords = getIntent().getStringExtra("keywords");

		city = (SimpleBean) getIntent().getSerializableExtra("city");

		zpfs = (ArrayList<SimpleBean>) getIntent().getSerializableExtra("zpfs");

		js = (ArrayList<SimpleBean>) getIntent().getSerializableExtra("js");

		title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			((TextView) findViewById(R.id.titlelayout_title_tv)).setText(title);
		} else {
			((TextView) findViewById(R.id.titlelayout_title_tv))
					.setText("搜索房源列表");
		}
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		headerView = LayoutInflater.from(context).inflate(
				R.layout.searchlist_header, null);
		headerView.findViewById(R.id.search_bar0).setOnClickListener(this);
		headerView.findViewById(R.id.search_bar1).setOnClickListener(this);
		headerView.findViewById(R.id.search_bar2).setOnClickListener(this);
		headerView.findViewById(R.id.search_bar3).setOnClickListener(this);
		headerView.findViewById(R.id.search_city).setOnClickListener(this);
		// The date control is hidden on this screen, though its listener is still attached.
		headerView.findViewById(R.id.search_date).setVisibility(View.GONE);
		headerView.findViewById(R.id.search_date).setOnClickListener(this);
		headerView.findViewById(R.id.search_date_keywords).setOnClickListener(
				this);
		headerView.findViewById(R.id.search_search).setOnClickListener(this);
		search_bars = headerView.findViewById(R.id.search_bars);
		((TextView) headerView.findViewById(R.id.search_date_keywords))
				.setText(keywords);
		if (city != null) {
			((TextView) headerView.findViewById(R.id.search_city))
					.setText(city.name);
		}
		// The header becomes list position 0, which is why item clicks and row indexes are shifted
		// by one.
		listView.addHeaderView(headerView);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header, so row data is at position - 1; for example, a tap on
				// position 3 opens list element 2 in WebActivity with the row's detail path
				// appended to the site base.
				if (position != 0) {
					HouseBean house = list.get(position - 1);
					startActivity(new Intent(context, WebActivity.class)
							.putExtra("url",
									"http://mp2.rental.example:80"
											+ house.url).putExtra("title",
									house.housename));
				}
			}
		});
		// Turns on the loading view before any request; getData's onResult turns it off when a
		// listing response comes back.
		setViewLoading(true);
		// When getCruCity is true the city is resolved from the device location first, and
		// listings and schools are loaded only after that lookup settles; otherwise they load at
		// once with the intent's city.
		boolean getCruCity = getIntent().getBooleanExtra("getCruCity", false);
		if (getCruCity) {
			getCityByIP();
		} else {
			getData(true);
			getSchool();
		}
	}

	/**
	 * Resolves the current city in two steps: a location fix is turned into a region code by
	 * SearchShortFragment.getCityCode, then yc_getregion_byip maps that code to a region. Every
	 * branch ends with getData(true) and getSchool(), so the list loads whether or not a city was
	 * found.
	 */
	private void getCityByIP() {

		LocationUtil.getLocation(new LocationUtil.ILocation() {

			@Override
			public void locationCompleted(BDLocation bdLocation) {
				// A missing fresh fix falls back to the last cached location before giving up.
				if (bdLocation == null) {
					bdLocation = LocationUtil.getCacheLocation();
				}
				if (bdLocation != null) {
					SearchShortFragment.getCityCode(context, bdLocation,
							new HttpListener(context) {

								@Override
								public boolean onResult(String url,
										JSONObject jo, AjaxStatus status)
										throws Exception {
									// The work is done in onResult, and this listener's onComplete
									// is left empty; the adcode is read from
									// result.addressComponent.
									Map<String, Object> params = new HashMap<String, Object>();
									params.put("method", "yc_getregion_byip");
									JSONObject json = jo == null ? null : jo
											.optJSONObject("result");
									if (json != null) {
										json = json
												.optJSONObject("addressComponent");
										if (json != null) {
											params.put("citycode",
													json.optString("adcode"));
											// The second request runs only when an adcode path
											// exists; onResult returns early once it is sent, so
											// the fallback below runs only when the response
											// lacked result or addressComponent.
											HttpTool.doPost(
													context,
													"http://www.rental.example:15000/service",
													params,
													new HttpListener(context) {

														@Override
														public void onFail(
																int code,
																String msg)
																throws Exception {
															super.onFail(code,
																	msg);
															// On failure the cached region is used instead, then
															// the list and schools load with whatever city
															// results.
															getCityByCashe();
															getData(true);
															getSchool();
														}

														@Override
														public void onComplete(
																JSONObject jsonObject)
																throws Exception {
															JSONObject json = jsonObject
																	.optJSONObject("body");
															if (json != null) {
																String id = json
																		.optString("regioncode");
																if (!TextUtils
																		.isEmpty(id)) {
																	// Caches the whole response body so getCityByCashe
																	// can rebuild the same city later without a network
																	// call.
																	SharedPreferencesHelper spf = new SharedPreferencesHelper(
																			context);
																	spf.putValue(
																			"yc_getregion_byip",
																			json.toString());
																	city = new SimpleBean();
																	city.id = id;
																	city.name = json
																			.optString("regionname");
																	city.label = json
																			.optString("phoneticize");
																	((TextView) headerView.findViewById(R.id.search_city))
																			.setText(city.name);
																}
															}
															// Covers a body without a regioncode: the cache is
															// tried so the search still has a region when
															// possible.
															if (city == null
																	|| TextUtils
																			.isEmpty(city.id)) {
																getCityByCashe();
															}
															getData(true);
															getSchool();
														}
													});
											return true;
										}
									}
									getCityByCashe();
									getData(true);
									getSchool();
									return true;
								}

								@Override
								public void onComplete(JSONObject jo)
										throws Exception {

								}
							});
				} else {
					getCityByCashe();
					getData(true);
					getSchool();
				}

			}
		});
	}

	/**
	 * Rebuilds city from the region JSON cached by getCityByIP. Only a non-empty regioncode
	 * replaces city; a missing or unparsable cache throws inside the try, is printed, and leaves
	 * city as it was.
	 */
	private void getCityByCashe() {
		try {
			SharedPreferencesHelper spf = new SharedPreferencesHelper(context);
			String cityInfoS = spf.getValue("yc_getregion_byip");
			JSONObject json = new JSONObject(cityInfoS);
			String id = json.optString("regioncode");
			if (!TextUtils.isEmpty(id)) {
				city = new SimpleBean();
				city.id = json.optString("regioncode");
				city.name = json.optString("regionname");
				city.label = json.optString("phoneticize");
				((TextView) headerView.findViewById(R.id.search_city_tv))
						.setText(city.name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRefresh() {
		getData(true);
	}

	@Override
	protected void onLoadingMore() {
		getData(false);
	}

	/**
	 * Builds the search request from the current filter fields and fetches one page of 10 rows.
	 * With isrefresh the request asks for page 1 and replaces list; otherwise it asks for
	 * beginindex + 1 and appends.
	 */
	private void getData(final boolean isrefresh) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", "yc_chouse_search");
		// The user id is sent when logged in so rows carry the user's favourite state in their
		// userid field.
		if (CommonData.user != null) {
			params.put("userid", CommonData.user.userid);
		}

		// Ids are comma-joined and null ids skipped; for example ids "2", null and "3" give "2,3".
		// An empty result leaves the parameter out.
		String jsstr = "";
		if (js != null) {
			for (int i = 0; i < js.size(); i++) {
				if (js.get(i).id != null) {
					if (TextUtils.isEmpty(jsstr)) {
						jsstr = jsstr + js.get(i).id;
					} else {
						jsstr = jsstr + "," + js.get(i).id;
					}
				}
			}
		}
		if (!TextUtils.isEmpty(jsstr)) {
			params.put("js", jsstr);
		}

		String zpfsstr = "";
		if (zpfs != null) {
			for (int i = 0; i < zpfs.size(); i++) {
				if (zpfs.get(i).id != null) {
					if (TextUtils.isEmpty(zpfsstr)) {
						zpfsstr = zpfsstr + zpfs.get(i).id;
					} else {
						zpfsstr = zpfsstr + "," + zpfs.get(i).id;
					}
				}
			}
		}
		if (!TextUtils.isEmpty(zpfsstr)) {
			params.put("zpfs", zpfsstr);
		}
		if (city != null && !TextUtils.isEmpty(city.id)) {
			params.put("regioncode", city.id);
		}
		if (!TextUtils.isEmpty(keywords)) {
			params.put("keywords", keywords);
		}
		if (hprice != null && !TextUtils.isEmpty(hprice.id)) {
			params.put("hprice", hprice.id);
		}

		String cztsstr = "";
		if (czts != null) {
			for (int i = 0; i < czts.size(); i++) {
				if (czts.get(i).id != null) {
					if (TextUtils.isEmpty(cztsstr)) {
						cztsstr = cztsstr + czts.get(i).id;
					} else {
						cztsstr = cztsstr + "," + czts.get(i).id;
					}
				}
			}
		}
		if (!TextUtils.isEmpty(cztsstr)) {
			// The rental-feature ids go out under the key fzts, not czts.
			params.put("fzts", cztsstr);
		}

		// A chosen sort order replaces the coordinates; x and y are only sent when no order is
		// set.
		if (order != null && !TextUtils.isEmpty(order.id)) {
			params.put("order", order.id);
		} else {

			if (!TextUtils.isEmpty(longitude)) {
				params.put("x", longitude);
			}
			if (!TextUtils.isEmpty(latitude)) {
				params.put("y", latitude);
			}
		}
		params.put("source", "2");

		// Example: after a refresh beginindex is 1, so a load-more asks for page 2; when it
		// succeeds beginindex becomes 2 and the next asks for page 3.
		String page = (beginindex + 1) + "";
		if (isrefresh) {
			page = "1";
		}
		params.put("page", page);
		params.put("pagesize", "10");
		HttpTool.doPost(context, "http://www.rental.example:15000/service",
				params, new HttpListener(context) {

					@Override
					public boolean onResult(String url, JSONObject jo,
							AjaxStatus status) throws Exception {
						// Clears the pull-refresh, load-more and view loading states for every
						// listing response before returning false.
						setRefreshing(false);
						setLoading(false);
						setViewLoading(false);
						return false;
					}

					@Override
					public void onComplete(JSONObject jo) throws Exception {
						JSONObject json = jo.optJSONObject("body");
						int recordcount = 0;
						List<HouseBean> houseList = null;
						if (json != null) {
							try {
								// recordcount stays 0 when absent, which disables load-more below.
								recordcount = json.optInt("recordcount");
							} catch (Exception e) {
								e.printStackTrace();
							}
							JSONArray array = json.optJSONArray("list");
							if (array != null) {
								houseList = new ArrayList<HouseBean>();
								for (int i = 0; i < array.length(); i++) {
									json = array.optJSONObject(i);
									HouseBean house = new HouseBean();
									house.id = json.optString("id");
									house.housename = json.optString("housename");
									house.url = json.optString("detailurl");
									house.picurl = json.optString("picurl");

									house.dayprice = json.optString("dayprice");
									// Drops a trailing ".0" from prices, for example "1200.0"
									// becomes "1200" while "1200.5" stays as it is.
									if (house.dayprice != null
											&& house.dayprice.endsWith(".0")) {
										house.dayprice = house.dayprice.substring(0,
												house.dayprice.length() - 2);
									}
									house.monthprice = json.optString("monthprice");
									if (house.monthprice != null
											&& house.monthprice.endsWith(".0")) {
										house.monthprice = house.monthprice.substring(
												0, house.monthprice.length() - 2);
									}

									house.leasestatusname = json
											.optString("leasestatusname");
									house.roomtypestr = json
											.optString("roomtypestr");

									house.leaseway = json.optString("leaseway");
									house.leasewayname = json
											.optString("leasewayname");

									house.roomtypename = json
											.optString("roomtypename");

									house.invalidbegindate = json
											.optString("invalidbegindate");
									house.leasetypename = json
											.optString("leasetypename");
									house.housesquare = json.optInt("housesquare");
									house.livecount = json.optString("livecount");
									house.diststr = json.optString("diststr");
									house.easyway = json.optInt("easyway");
									house.easywaystr = json.optString("easywaystr");
									house.counts = json.optInt("counts");
									house.address = json.optString("address");
									// userid from the server is used as the favourite flag:
									// MyAdapter treats any value above 0 as collected.
									house.userid = json.optInt("userid");
									houseList.add(house);
								}
							}
						}
						// A refresh replaces list even with null, which empties the adapter and
						// shows the empty notice in the header.
						if (isrefresh) {
							list = houseList;
							beginindex = 1;
							if (list != null && !list.isEmpty()) {
								headerView.findViewById(R.id.search_empty)
										.setVisibility(View.GONE);
							} else {
								headerView.findViewById(R.id.search_empty)
										.setVisibility(View.VISIBLE);
							}

						} else if (houseList != null) {
							beginindex++;
							list.addAll(houseList);
						}
						// Example: recordcount 25 with 20 rows loaded keeps load-more on; after
						// the third page brings the total to 25 it turns off.
						if (list != null && list.size() < recordcount) {
							setLoadMoreEnbled(true);
						} else {
							setLoadMoreEnbled(false);
						}
						adapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Loads schools for the current city into two lists by categoryid; entries with any other
	 * category are dropped. Without a city the request is sent without regcode.
	 */
	private void getSchool() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", "yc_school_byregcode");
		if (city != null && !TextUtils.isEmpty(city.id)) {
			params.put("regcode", city.id);
		}
		HttpTool.doPost(context, "http://www.rental.example:15000/service",
				params, new HttpListener() {

					@Override
					public void onComplete(JSONObject jo) throws Exception {
						// Both lists are replaced with non-null lists on every response, which
						// tells the location filter that schools have been fetched.
						schoolList1 = new ArrayList<SchoolBean>();
						schoolList2 = new ArrayList<SchoolBean>();
						JSONObject json = jo.optJSONObject("body");
						if (json != null) {
							JSONArray array = json.optJSONArray("list");
							if (array != null) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject schoolJson = array.optJSONObject(i);
									SchoolBean school = new SchoolBean();
									school.name = schoolJson.optString("name");
									school.categoryid = schoolJson.optString("categoryid");
									school.x = schoolJson.optString("x");
									school.y = schoolJson.optString("y");
									if ("0".equals(school.categoryid)) {
										schoolList1.add(school);
									} else if ("1".equals(school.categoryid)) {
										schoolList2.add(school);
									}
								}
							}
						}
					}
				});
	}

	/**
	 * Adds or removes a favourite: status "1" adds and "2" removes. On success the row's userid is
	 * set to 1 or 0 and the list redrawn, so the icon and the next toggle follow it. Callers must
	 * ensure CommonData.user is set.
	 */
	private void collect(final HouseBean house, final boolean collect) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", "yc_collect_fy");
		params.put("type", "2");
		params.put("fyid", house.id);
		params.put("userid", CommonData.user.userid);
		params.put("status", collect ? "1" : "2");
		params.put("source", "2");
		HttpTool.doPost(context, "http://www.rental.example:15000/service",
				params, new HttpListener(context) {

					@Override
					public void onComplete(JSONObject jo) throws Exception {
						if (collect) {
							house.userid = 1;
							Toast.makeText(context, "收藏成功", Toast.LENGTH_SHORT)
									.show();
						} else {
							house.userid = 0;
							Toast.makeText(context, "取消收藏成功",
									Toast.LENGTH_SHORT).show();
						}
						adapter.notifyDataSetChanged();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the login launched from a row's favourite icon; after a successful
		// login the first page is reloaded so favourite flags come back for that user.
		if (resultCode == RESULT_OK && requestCode == 1) {
			if (CommonData.user != null) {
				setViewLoading(true);
				getData(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlelayout_left_btn:
			context.finish();
			break;
		// Opens SearchDialog prefilled with the current text; the returned text is written to the
		// header and then read back into keywords before reloading.
		case R.id.search_date_keywords:
			String str = ((TextView) headerView
					.findViewById(R.id.search_date_keywords)).getText()
					.toString();
			new SearchDialog(context, str, new SearchDialog.OnBackListener() {

				@Override
				public void onBack(String result) {
					((TextView) headerView
							.findViewById(R.id.search_date_keywords))
							.setText(result);
					keywords = ((TextView) headerView
							.findViewById(R.id.search_date_keywords)).getText()
							.toString();
					setViewLoading(true);
					getData(true);
				}

			}).show();
			break;
		// Takes whatever is in the keyword view and searches from page 1.
		case R.id.search_search:
			keywords = ((TextView) headerView
					.findViewById(R.id.search_date_keywords)).getText()
					.toString();
			setViewLoading(true);
			getData(true);
			break;
		case R.id.search_city:
			// If the shared city list is not loaded yet, this tap only starts fetching it and
			// shows progress; the dialog opens on a later tap.
			if (SearchShortFragment.cityList == null
					|| SearchShortFragment.cityList.isEmpty()) {
				context.showProgress();
				SearchShortFragment.getCity(context);
			} else {
				new CityDialog(context, SearchShortFragment.cityList,
						new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Changing city drops the location popup and school lists so they
								// are rebuilt for the new city, then reloads listings and schools.
								locationPopupWindow = null;
								schoolList1 = null;
								schoolList2 = null;
								city = SearchShortFragment.cityList
										.get(position);
								((TextView) findViewById(R.id.search_city))
										.setText(city.name);
								setViewLoading(true);
								getData(true);
								getSchool();
							}
						}).show();
			}

			break;
		// Each filter has a pair of checkboxes that mark it active; opening one filter checks its
		// own pair and unchecks the other three, and dismissing the popup unchecks its pair.
		case R.id.search_bar0:
			((CheckBox) headerView.findViewById(R.id.search_bar0)).setChecked(true);
			((CheckBox) headerView.findViewById(R.id.search_bar0_1)).setChecked(true);
			((CheckBox) headerView.findViewById(R.id.search_bar1)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar1_1)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar2)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar2_1)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar3)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar3_1)).setChecked(false);
			if (pricePopupWindow == null) {
				List<SimpleBean> priceList = CommonData.getCPriceList();
				pricePopupWindow = new PricePopupWindow(context, priceList,
						new PricePopupWindow.FilterListener() {

							@Override
							public void onComplete(SimpleBean simpleBean) {
								// The chosen price item's name becomes the tab label and its id
								// the hprice parameter.
								hprice = simpleBean;
								((CheckBox) headerView.findViewById(R.id.search_bar0))
										.setText(simpleBean.name);
								setViewLoading(true);
								getData(true);
							}
						});
				pricePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						((CheckBox) headerView.findViewById(R.id.search_bar0)).setChecked(false);
						((CheckBox) headerView.findViewById(R.id.search_bar0_1)).setChecked(false);
					}
				});
			}

			pricePopupWindow.showAsDropDown(search_bars);
			break;
		case R.id.search_bar1:
			((CheckBox) headerView.findViewById(R.id.search_bar0)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar0_1)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar1)).setChecked(true);
			((CheckBox) headerView.findViewById(R.id.search_bar1_1)).setChecked(true);
			((CheckBox) headerView.findViewById(R.id.search_bar2)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar2_1)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar3)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar3_1)).setChecked(false);
			if (houseTypePopupWindow == null) {
				List<SimpleBean> zpfsList = CommonData.getHouseZPFSList();
				List<SimpleBean> jsList = CommonData.getHouseTypeNameList();
				List<SimpleBean> cztsList = CommonData.getHouseCZTSList();
				// The popup starts from the intent's zpfs and js selections; czts has no initial
				// selection.
				houseTypePopupWindow = new HouseTypePopupWindow1(context, zpfsList,
						jsList, cztsList, zpfs, js,
						new HouseTypePopupWindow1.FilterListener() {

							@Override
							public void onComplete(
									ArrayList<SimpleBean> zpfsChecked,
									ArrayList<SimpleBean> jsChecked,
									ArrayList<SimpleBean> cztsChecked) {
								zpfs = zpfsChecked;
								js = jsChecked;
								czts = cztsChecked;
								// Builds the tab label from the chosen names joined with "/",
								// skipping every "不限" entry; if nothing remains the label shows
								// "不限".
								String str = "";
								if (zpfsChecked != null) {
									for (SimpleBean simpleBean : zpfsChecked) {
										if (!"不限".equals(simpleBean.name)) {
											if (TextUtils.isEmpty(str)) {
												str = str + simpleBean.name;
											} else {
												str = str + "/"
														+ simpleBean.name;
											}
										}
									}
								}
								if (jsChecked != null) {
									for (SimpleBean simpleBean : jsChecked) {
										if (!"不限".equals(simpleBean.name)) {
											if (TextUtils.isEmpty(str)) {
												str = str + simpleBean.name;
											} else {
												str = str + "/"
														+ simpleBean.name;
											}
										}
									}
								}
								if (cztsChecked != null) {
									for (SimpleBean simpleBean : cztsChecked) {
										if (!"不限".equals(simpleBean.name)) {
											if (TextUtils.isEmpty(str)) {
												str = str + simpleBean.name;
											} else {
												str = str + "/"
														+ simpleBean.name;
											}
										}
									}
								}
								if (TextUtils.isEmpty(str)) {
									((CheckBox) headerView.findViewById(R.id.search_bar1))
											.setText("不限");
								} else {
									((CheckBox) headerView.findViewById(R.id.search_bar1))
											.setText(str);
								}
								setViewLoading(true);
								getData(true);
							}
						});
				houseTypePopupWindow
						.setOnDismissListener(new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
								((CheckBox) headerView.findViewById(R.id.search_bar1)).setChecked(false);
								((CheckBox) headerView.findViewById(R.id.search_bar1_1)).setChecked(false);
							}
						});
			}
			houseTypePopupWindow.showAsDropDown(search_bars);
			break;
		case R.id.search_bar2:
			((CheckBox) headerView.findViewById(R.id.search_bar0)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar0_1)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar1)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar1_1)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar2)).setChecked(true);
			((CheckBox) headerView.findViewById(R.id.search_bar2_1)).setChecked(true);
			((CheckBox) headerView.findViewById(R.id.search_bar3)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar3_1)).setChecked(false);
			// When a city is set but schools were never fetched, this tap only requests them and
			// no popup opens; a later tap shows it. With no city the popup is built with null
			// school lists.
			if (city != null && schoolList1 == null && schoolList2 == null) {
				getSchool();
			} else {
				if (locationPopupWindow == null) {
					locationPopupWindow = new LocationPopupWindow(context,
							new LocationPopupWindow.FilterListener() {

								@Override
								public void onComplete(SchoolBean schoolBean) {
									// The "不限" school clears both coordinates so the search is no
									// longer tied to a point; any other school sends its x and y.
									if ("不限".equals(schoolBean.name)) {
										longitude = null;
										latitude = null;
									} else {
										longitude = schoolBean.x;
										latitude = schoolBean.y;
									}
									((CheckBox) headerView.findViewById(R.id.search_bar2))
											.setText(schoolBean.name);
									setViewLoading(true);
									getData(true);
								}
							}, schoolList1, schoolList2);
					locationPopupWindow
							.setOnDismissListener(new PopupWindow.OnDismissListener() {

								@Override
								public void onDismiss() {
									((CheckBox) headerView.findViewById(R.id.search_bar2)).setChecked(false);
									((CheckBox) headerView.findViewById(R.id.search_bar2_1)).setChecked(false);
								}
							});
				}
				locationPopupWindow.showAsDropDown(search_bars);
			}

			break;
		case R.id.search_bar3:
			((CheckBox) headerView.findViewById(R.id.search_bar0)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar0_1)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar1)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar1_1)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar2)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar2_1)).setChecked(false);
			((CheckBox) headerView.findViewById(R.id.search_bar3)).setChecked(true);
			((CheckBox) headerView.findViewById(R.id.search_bar3_1)).setChecked(true);
			if (sortPopupWindow == null) {
				List<SimpleBean> sortList = CommonData.getSortList();
				sortPopupWindow = new PricePopupWindow(context, sortList,
						new PricePopupWindow.FilterListener() {

							@Override
							public void onComplete(SimpleBean simpleBean) {
								// The chosen sort item goes into order, which getData sends
								// instead of the coordinates.
								order = simpleBean;
								((CheckBox) headerView.findViewById(R.id.search_bar3))
										.setText(simpleBean.name);
								setViewLoading(true);
								getData(true);
							}
						});
				sortPopupWindow
						.setOnDismissListener(new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
								((CheckBox) headerView.findViewById(R.id.search_bar3)).setChecked(false);
								((CheckBox) headerView.findViewById(R.id.search_bar3_1)).setChecked(false);
							}
						});
			}

			sortPopupWindow.showAsDropDown(search_bars);
			break;
		}
	}

	/**
	 * Adapter over list; rows are inflated once and reused, so every per-row setting below is
	 * reapplied on each call.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.search_list_item, null);
			}
			final HouseBean house = list.get(position);
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.home_item_img);
			String url = house.picurl;
			if (!url.startsWith("http://")) {
				url = "http://mp2.rental.example:80" + house.picurl;
			}

			SimpleImageLoader.display(context, icon, url);
			((TextView) convertView.findViewById(R.id.home_item_name))
					.setText(house.housename);
			((TextView) convertView.findViewById(R.id.home_item_address))
					.setText(house.address);
			// Distance is shown only when both coordinates are set and the row has a distance
			// other than empty or "0m".
			if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
				if (!TextUtils.isEmpty(house.diststr)
						&& !"0m".equals(house.diststr)) {
					((TextView) convertView.findViewById(R.id.home_item_dist))
							.setText(house.diststr);
					((TextView) convertView.findViewById(R.id.home_item_dist))
							.setVisibility(View.VISIBLE);
				} else {
					((TextView) convertView.findViewById(R.id.home_item_dist))
							.setVisibility(View.GONE);
				}
			} else {
				((TextView) convertView.findViewById(R.id.home_item_dist))
						.setVisibility(View.GONE);
			}

			((TextView) convertView.findViewById(R.id.home_item_price))
					.setText("\u00A5" + house.monthprice);
			((TextView) convertView.findViewById(R.id.home_item_title))
					.setVisibility(View.VISIBLE);
			((TextView) convertView.findViewById(R.id.home_item_title))
					.setText(house.leasestatusname);

			if (!TextUtils.isEmpty(house.leasewayname)) {
				// Lease-way codes "0", "1" and "2" each get their own background colour; other
				// codes leave the background as it was.
				if ("0".equals(house.leaseway)) {
					((TextView) convertView.findViewById(R.id.home_item_fs))
							.setBackgroundColor(0xFFFD6E95);
				} else if ("1".equals(house.leaseway)) {
					((TextView) convertView.findViewById(R.id.home_item_fs))
							.setBackgroundColor(0xFF54E4DE);
				} else if ("2".equals(house.leaseway)) {
					((TextView) convertView.findViewById(R.id.home_item_fs))
							.setBackgroundColor(0xFFD09BE9);
				}
				((TextView) convertView.findViewById(R.id.home_item_fs))
						.setText(house.leasewayname);
				((TextView) convertView.findViewById(R.id.home_item_fs))
						.setVisibility(View.VISIBLE);
			} else {
				((TextView) convertView.findViewById(R.id.home_item_fs))
						.setVisibility(View.GONE);
			}
			LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.home_item_tag_ll);
			// Clears tags left by a reused row before adding this house's tags.
			ll.removeAllViews();
			if(!TextUtils.isEmpty(house.leasetypename)){
				View itemView = LayoutInflater.from(context).inflate(R.layout.home_item_tag, null);
				((TextView) itemView.findViewById(R.id.home_item_tag)).setText(house.leasetypename);
				ll.addView(itemView);
			}
			if(house.housesquare>0){
				View itemView = LayoutInflater.from(context).inflate(R.layout.home_item_tag, null);
				((TextView) itemView.findViewById(R.id.home_item_tag)).setText(house.housesquare + "㎡");
				ll.addView(itemView);
			}
			
			if(!TextUtils.isEmpty(house.easywaystr)){
				// easyway 1 and 0 get different tag backgrounds; any other value adds no tag even
				// when easywaystr is set.
				if(house.easyway==1){
					View itemView = LayoutInflater.from(context).inflate(R.layout.home_item_tag, null);
					((TextView) itemView.findViewById(R.id.home_item_tag)).setBackgroundResource(R.drawable.tag2);
					((TextView) itemView.findViewById(R.id.home_item_tag)).setTextColor(Color.WHITE);
					((TextView) itemView.findViewById(R.id.home_item_tag)).setText(house.easywaystr);
					ll.addView(itemView);
				}else if(house.easyway==0){
					View itemView = LayoutInflater.from(context).inflate(R.layout.home_item_tag, null);
					((TextView) itemView.findViewById(R.id.home_item_tag)).setBackgroundResource(R.drawable.t6);
					((TextView) itemView.findViewById(R.id.home_item_tag)).setTextColor(Color.WHITE);
					((TextView) itemView.findViewById(R.id.home_item_tag)).setText(house.easywaystr);
					ll.addView(itemView);
				}
			}
			
			// Picks the favourite icon from userid, which collect sets to 1 or 0.
			if (house.userid > 0) {
				((ImageView) convertView.findViewById(R.id.home_item_collect))
						.setImageResource(R.drawable.ctrl_collec);
			} else {
				((ImageView) convertView.findViewById(R.id.home_item_collect))
						.setImageResource(R.drawable.ctrl_collec_on);
			}
			convertView.findViewById(R.id.home_item_collect)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Logged-out users are sent to LoginActivity with request code 1,
							// handled in onActivityResult; otherwise the favourite is toggled,
							// with userid below 1 meaning add.
							if (CommonData.user == null) {
								Intent intent = new Intent(context,
										LoginActivity.class);
								startActivityForResult(intent, 1);
							} else {
								collect(house, house.userid < 1);
							}
						}
					});
			return convertView;
		}
	}
}
