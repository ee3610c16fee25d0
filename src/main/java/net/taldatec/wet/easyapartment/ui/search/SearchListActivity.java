/*
 * Shows a paged, filterable list of rental listings fetched from a remote search service, under a
 * header with a city picker, a date range, a keyword box and four dropdown filter bars. Filter
 * state is seeded from the launching Intent and then kept in fields: city, dates, keywords, price,
 * house-type lists, coordinates and sort order. Each filter change stores its value and calls
 * getData(true), which rebuilds the whole request from those fields and replaces the list. When
 * asked to, onCreate first resolves the current city from the device location, falling back to a
 * cached region, before the first search and school lookup run. Pull-to-refresh and load-more from
 * PullActivity call getData to replace or append, and each row's favourite icon toggles through
 * collect, sending users without a session to login first.
 */
package net.taldatec.wet.easyapartment.ui.search;

import android.app.Activity;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import net.taldatec.wet.easyapartment.view.calendarlistview.CalendarDialog;
import net.taldatec.wet.easyapartment.view.calendarlistview.DatePickerController;
import net.taldatec.wet.easyapartment.view.calendarlistview.SimpleMonthAdapter;
import net.taldatec.wet.easyapartment.view.dialog.CityDialog;
import net.taldatec.wet.easyapartment.view.dialog.SearchDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The refresh, paging and loading indicators come from PullActivity through setRefreshing,
 * setLoading, setViewLoading and setLoadMoreEnbled. This activity is the click listener for the
 * title back button and every clickable view in the header.
 */
public class SearchListActivity extends PullActivity implements View.OnClickListener {

    /**
     * Sent as the "keywords" parameter when non-empty. It is kept equal to the header keyword text
     * by the search dialog callback and by the search button.
     */
    private String keywords;
    private CalendarDialog calendarDialog;
    /**
     * Each dropdown window is created on its first tap and then reused, so it keeps its own
     * selection between openings.
     */
    private PricePopupWindow pricePopupWindow;
    private HouseTypePopupWindow houseTypePopupWindow;
    /**
     * Reset to null when the city changes, so the next tap rebuilds it with that city's school
     * lists.
     */
    private LocationPopupWindow locationPopupWindow;
    /**
     * The sort dropdown reuses the single-choice PricePopupWindow, filled with the sort options
     * instead of prices.
     */
    private PricePopupWindow sortPopupWindow;

    private View headerView;
    private ListView listView;
    private MyAdapter adapter;
    /**
     * Null until the first refresh result arrives. Rows sit one position below their list index
     * because the header takes ListView position 0.
     */
    private List<HouseBean> list;
    /**
     * Number of the last page appended. Load-more requests beginindex + 1, and a refresh resets it
     * to 1; for example, after a refresh the next load-more asks for page 2 and, on success, sets
     * this to 2.
     */
    private int beginindex = 1;
    /**
     * Both coordinates are strings. They are sent as "y" and "x" only while no sort order is
     * chosen, and they decide whether the adapter shows per-row distances.
     */
    private String latitude;
    private String longitude;
    /**
     * Expected in "yyyy.MM.dd" form when the calendar dialog parses them for its initial range.
     */
    private String starttime;
    private String endtime;
    /**
     * Its id is sent as "regioncode" in searches and as "regcode" in school lookups.
     */
    private SimpleBean city;
    /**
     * js, livenum and fx hold the selected options of the house-type dropdown; getData joins their
     * ids with commas. Only js and fx can arrive through the Intent; livenum stays null until the
     * dropdown completes.
     */
    private ArrayList<SimpleBean> js;
    private ArrayList<SimpleBean> livenum;
    private ArrayList<SimpleBean> fx;
    private View search_bars;
    /**
     * Selected price option. Its id is sent as "hprice".
     */
    private SimpleBean hprice;
    /**
     * Selected sort option. While it has a non-empty id, the coordinates are left out of the
     * search.
     */
    private SimpleBean order;
    /**
     * Schools with categoryid "0" go to schoolList1 and those with "1" to schoolList2. Both are
     * null until getSchool completes and are nulled again on a city change, which is how the
     * location bar knows to fetch first.
     */
    private List<SchoolBean> schoolList1;
    private List<SchoolBean> schoolList2;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        // The list is registered with the base class both as the pull-to-refresh target and as the
        // view covered by the loading overlay.
        listView = (ListView) findViewById(R.id.home_lv);
        setRefreshView(listView);
        bindLoadingView(listView);

        // Intent extras seed the filter state. Any extra that is absent leaves its field null,
        // which getData treats as no filter.
        latitude = getIntent().getStringExtra("latitude");
        longitude = getIntent().getStringExtra("longitude");
        starttime = getIntent().getStringExtra("starttime");
        endtime = getIntent().getStringExtra("endtime");
        keywords = getIntent().getStringExtra("keywords");
        city = (SimpleBean) getIntent().getSerializableExtra("city");
        js = (ArrayList<SimpleBean>) getIntent().getSerializableExtra("js");
        fx = (ArrayList<SimpleBean>) getIntent().getSerializableExtra("fx");

        // The title extra overrides the default list title only when it is non-empty.
        title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)){
            ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(title);
        }else {
            ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("搜索房源列表");
        }


        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);

        // The header is inflated without a parent and added as a list header, so it scrolls
        // together with the results.
        headerView = LayoutInflater.from(context).inflate(R.layout.searchlist_header, null);

        headerView.findViewById(R.id.search_bar0).setOnClickListener(this);
        headerView.findViewById(R.id.search_bar1).setOnClickListener(this);
        headerView.findViewById(R.id.search_bar2).setOnClickListener(this);
        headerView.findViewById(R.id.search_bar3).setOnClickListener(this);

        headerView.findViewById(R.id.search_city).setOnClickListener(this);
        headerView.findViewById(R.id.search_date).setOnClickListener(this);
        headerView.findViewById(R.id.search_search).setOnClickListener(this);
        headerView.findViewById(R.id.search_date_keywords).setOnClickListener(this);
        // search_bars is the anchor under which every filter dropdown opens.
        search_bars = headerView.findViewById(R.id.search_bars);
        ((TextView) headerView.findViewById(R.id.search_date_keywords)).setText(keywords);

        if (city != null) {
            ((TextView) headerView.findViewById(R.id.search_city)).setText(city.name);
        }

        // The header is added before setAdapter because older Android versions reject
        // addHeaderView after an adapter has been set.
        listView.addHeaderView(headerView);


        // The adapter reads the list and coordinate fields directly, so changing those fields and
        // calling notifyDataSetChanged is enough to redraw.
        adapter = new MyAdapter(); //需要根据经纬度判断显示距离
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so a row at position p shows list.get(p - 1); tapping
                // the first listing (position 1) opens list.get(0). The detail page opens in
                // WebActivity, with the listing's relative url prefixed by the service host and
                // the house name as its title.
                if (position != 0) {
                    HouseBean house = list.get(position - 1);
                    startActivity(new Intent(context, WebActivity.class)
                            .putExtra("url", "http://mp2.apartment-service.example:80" + house.url)
                            .putExtra("title", house.housename)
                    );
                }
            }
        });

        // When getCruCity is true, the first search waits until the city has been resolved.
        // Otherwise the search and school lookup start right away with the Intent's city. The
        // loading overlay set here stays up until getData's response clears it.
        boolean getCruCity = getIntent().getBooleanExtra("getCruCity", false);
        setViewLoading(true);
        if (getCruCity) {
            getCityByIP();
        } else {
            getData(true);
            getSchool();
        }



    }


    /**
     * Resolves the city in steps: device location, or the cached location if that is null; then a
     * reverse geocode that yields an area code; then a service call that maps the code to a
     * region. Each branch shown ends with getData(true) and getSchool(), after falling back to the
     * cached region where a step gave nothing.
     */
    private void getCityByIP(){
        LocationUtil.getLocation(new LocationUtil.ILocation() {
            @Override
            public void locationCompleted(BDLocation bdLocation) {
                // A null fix falls back to the last location LocationUtil has cached. Only when
                // both are null does the else branch use the cached region.
                if (bdLocation == null){
                    bdLocation = LocationUtil.getCacheLocation();
                }
                if (bdLocation != null){
                    SearchShortFragment.getCityCode(context,bdLocation, new HttpListener(context) {
                        @Override
                        public boolean onResult(String url, JSONObject data, AjaxStatus status) throws Exception {
                            Map<String, Object> params = new HashMap<>();
                            params.put("method", "yc_getregion_byip");
                            // The response is read as result.addressComponent.adcode. A missing
                            // result or addressComponent drops to the cached-region path further
                            // down.
                            JSONObject result = data == null ? null : data.optJSONObject("result");
                            if (result != null){
                                JSONObject addressComponent = result.optJSONObject("addressComponent");
                                if (addressComponent != null){
                                    // The adcode is forwarded as "citycode" to the service, which
                                    // answers with the region code used by the search.
                                    params.put("citycode", addressComponent.optString("adcode"));
                                    HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", params, new HttpListener(context) {
                                        @Override
                                        public void onFail(int code, String msg) throws Exception {
                                            // If the region lookup fails, the cached region is
                                            // used so that the search still has a city when one
                                            // was stored earlier.
                                            super.onFail(code, msg);
                                            getCityByCashe();
                                            getData(true);
                                            getSchool();
                                        }

                                        @Override
                                        public void onComplete(JSONObject data) throws Exception {
                                            JSONObject body = data.optJSONObject("body");
                                            if (body != null) {
                                                String id = body.optString("regioncode");
                                                if (!TextUtils.isEmpty(id)) {
                                                    SharedPreferencesHelper spf = new SharedPreferencesHelper(context);
                                                    // Only a body with a non-empty regioncode is stored,
                                                    // and getCityByCashe reads this same key back.
                                                    spf.putValue("yc_getregion_byip",body.toString());//成功则存成功的
                                                    city = new SimpleBean();
                                                    city.id = id;
                                                    city.name = body.optString("regionname");
                                                    city.label = body.optString("phoneticize");
                                                    ((TextView) headerView.findViewById(R.id.search_city)).setText(city.name);
                                                }
                                            }

                                            // The cache is only consulted when neither this
                                            // response nor the Intent supplied a city with an id.
                                            if (city == null || TextUtils.isEmpty(city.id)){
                                                 getCityByCashe();
                                            }
                                            getData(true);
                                            getSchool();
                                        }
                                    });
                                    // Returning here means the search starts from the region
                                    // lookup's callbacks, not from the fallback below.
                                    return true;
                                }
                            }

                            // Reached when the geocode response had no result or addressComponent.
                            getCityByCashe();
                            getData(true);
                            getSchool();
                            return true;
                        }

                        @Override
                        public void onComplete(JSONObject data) throws Exception {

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
     * Rebuilds city from the region body stored by a successful lookup. If nothing usable is
     * stored, parsing throws, the catch absorbs it and city keeps its previous value.
     */
    private void getCityByCashe(){
        try {
            SharedPreferencesHelper spf = new SharedPreferencesHelper(context);
            String str = spf.getValue("yc_getregion_byip");//拿成功的
            JSONObject body = new JSONObject(str);
            String id = body.optString("regioncode");
            // city is replaced only when the stored body has a non-empty regioncode.
            if (!TextUtils.isEmpty(id)) {
                city = new SimpleBean();
                city.id = body.optString("regioncode");
                city.name = body.optString("regionname");
                city.label = body.optString("phoneticize");
                ((TextView) headerView.findViewById(R.id.search_city_tv)).setText(city.name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * A pull gesture reloads page 1 and replaces the list.
     */
    @Override
    protected void onRefresh() {
        getData(true);
    }

    /**
     * Reaching the list end asks for the page after beginindex and appends it.
     */
    @Override
    protected void onLoadingMore() {
        getData(false);
    }

    /**
     * Builds the search request from the current filter fields, leaving out any that are null or
     * empty. With isrefresh it replaces the list; otherwise it appends the next page.
     */
    private void getData(final boolean isrefresh) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", "yc_house_search");
        // The user id is added only while a user is signed in.
        if (CommonData.user != null) {
            params.put("userid", CommonData.user.userid);
        }
        // Joins the non-null ids with commas and skips null ones; for example, ids "1", null, "3"
        // give "1,3". The livenum and fx loops below follow the same rule.
        String jsstr = "";
        if (js != null) {
            for (int i = 0; i < js.size(); i++) {
                if (js.get(i).id != null) {
                    if (TextUtils.isEmpty(jsstr)) {
                        jsstr += js.get(i).id;
                    } else {
                        jsstr = jsstr + "," + js.get(i).id;
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(jsstr)) params.put("js", jsstr);//房源建筑类型
        if (city != null && !TextUtils.isEmpty(city.id)) {
            params.put("regioncode", city.id);//地区
        }
        if (!TextUtils.isEmpty(starttime)) {
            params.put("starttime", endtime);//开始、结束顺序颠倒
        }
        if (!TextUtils.isEmpty(endtime)) {
            params.put("endtime", starttime);//开始结束顺序颠倒
        }
        if (!TextUtils.isEmpty(keywords)) {
            params.put("keywords", keywords);
        }
        if (hprice != null && !TextUtils.isEmpty(hprice.id)) {
            params.put("hprice", hprice.id);
        }
        //可住人数，默认不限
        String livenumstr = "";
        if (livenum != null) {
            for (int i = 0; i < livenum.size(); i++) {
                if (livenum.get(i).id != null) {
                    if (TextUtils.isEmpty(livenumstr)) {
                        livenumstr += livenum.get(i).id;
                    } else {
                        livenumstr = livenumstr + "," + livenum.get(i).id;
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(livenumstr)) {
            params.put("livenum", livenumstr);
        }


        String fxstr = "";
        if (fx != null) {
            for (int i = 0; i < fx.size(); i++) {
                if (fx.get(i).id != null) {
                    if (TextUtils.isEmpty(fxstr)) {
                        fxstr += fx.get(i).id;
                    } else {
                        fxstr = fxstr + "," + fx.get(i).id;
                    }
                }
            }

        }
        if (!TextUtils.isEmpty(fxstr)) {
            params.put("fx", fxstr);
        }
        // A chosen sort order and the coordinates never go out together; the sort callback also
        // clears the coordinates, so distances stop showing.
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
        // Every search sends "source" as "2", the same value collect sends.
        params.put("source", "2");


        // A refresh always asks for page 1; otherwise the next page is beginindex + 1, so
        // beginindex 3 asks for "4". Pages hold 10 listings.
        String page = "" + (beginindex + 1);
        if (isrefresh) page = "1";
        params.put("page", page);
        params.put("pagesize", "10");
        HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", params, new HttpListener(context) {

            // Clears the pull-refresh, load-more and full-view loading indicators as soon as a
            // response arrives.
            @Override
            public boolean onResult(String url, JSONObject data, AjaxStatus status) throws Exception {
                setRefreshing(false);
                setLoading(false);
                setViewLoading(false);
                return false;
            }

            @Override
            public void onComplete(JSONObject data) throws Exception {
                JSONArray array;
                // With no body, houseList stays null and count stays 0. A refresh then shows the
                // empty notice, and load-more is turned off.
                JSONObject body = data.optJSONObject("body");
                List<HouseBean> houseList = null;
                int count = 0;
                if (body != null) {
                    array = body.optJSONArray("list");
                    try {
                        // recordcount is the total number of matching listings on the server. It
                        // is compared with the loaded size to decide whether more pages exist.
                        count = body.optInt("recordcount");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    JSONObject json;
                    if (array != null) {
                        houseList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            json = array.optJSONObject(i);
                            HouseBean houseBean = new HouseBean();
                            houseBean.id = json.optString("id");
                            houseBean.housename = json.optString("housename");
                            houseBean.url = json.optString("detailurl");
                            houseBean.picurl = json.optString("picurl");
                            houseBean.dayprice = json.optString("dayprice");
                            // A whole-number price loses its trailing ".0" ("128.0" becomes
                            // "128"), while "128.5" is left unchanged.
                            if (houseBean.dayprice != null && houseBean.dayprice.endsWith(".0")) {
                                houseBean.dayprice = houseBean.dayprice.substring(0, houseBean.dayprice.length() - 2);
                            }
                            houseBean.roomtypestr = json.optString("roomtypestr");
                            houseBean.livecount = json.optString("livecount");
                            houseBean.easyway = json.optInt("easyway");
                            houseBean.easywaystr = json.optString("easywaystr");
                            houseBean.address = json.optString("address");
                            // A userid above zero marks the listing as favourited. The adapter
                            // picks the icon from it, and collect sets it to 1 or 0 after a
                            // successful toggle.
                            houseBean.userid = json.optInt("userid");
                            // The server-formatted distance text. The adapter only shows it while
                            // coordinates are set.
                            houseBean.diststr = json.optString("diststr");
                            houseList.add(houseBean);
                        }
                    }
                }
                // A refresh replaces the list even with null and resets paging to page 1. It also
                // shows the header's empty notice when nothing came back and hides it otherwise.
                if (isrefresh) {
                    list = houseList;
                    beginindex = 1;
                    if (list == null || list.isEmpty()) {
                        headerView.findViewById(R.id.search_empty).setVisibility(View.VISIBLE);
                    } else {
                        headerView.findViewById(R.id.search_empty).setVisibility(View.GONE);
                    }
                } else if (houseList != null) {
                    beginindex++;
                    list.addAll(houseList);
                }

                // Load-more stays on while fewer listings are loaded than the server total. With
                // recordcount 25, it stays on after pages 1 (10) and 2 (20), and turns off after
                // page 3 (25).
                if ((list != null) && (list.size() < count)) {
                    setLoadMoreEnbled(true);
                } else {
                    setLoadMoreEnbled(false);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Fetches the schools of the current city, or sends no region code when no city is set. Each
     * completion replaces both lists with fresh, possibly empty ones; entries whose categoryid is
     * neither "0" nor "1" are dropped.
     */
    private void getSchool() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", "yc_school_byregcode");
        if (city != null && !TextUtils.isEmpty(city.id)) {
            // Non-null lists after this call let the location bar open its dropdown instead of
            // fetching again.
            params.put("regcode", city.id);
        }
        HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", params, new HttpListener() {
            @Override
            public void onComplete(JSONObject data) throws Exception {
                schoolList1 = new ArrayList<>();
                schoolList2 = new ArrayList<>();
                JSONArray array;
                JSONObject body = data.optJSONObject("body");
                if (body != null) {
                    array = body.optJSONArray("list");
                    JSONObject json;
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            json = array.optJSONObject(i);
                            SchoolBean schoolBean = new SchoolBean();
                            schoolBean.name = json.optString("name");
                            schoolBean.categoryid = json.optString("categoryid");
                            schoolBean.x = json.optString("x");
                            schoolBean.y = json.optString("y");
                            if ("0".equals(schoolBean.categoryid)) {
                                schoolList1.add(schoolBean);
                            } else if ("1".equals(schoolBean.categoryid)) {
                                schoolList2.add(schoolBean);
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Adds or removes a favourite for one listing. It requires CommonData.user to be non-null; the
     * adapter only calls it after checking that.
     */
    private void collect(final HouseBean houseBean, final boolean collect) {
        //收藏或取消收藏
        Map<String, Object> params = new HashMap<>();
        params.put("method", "yc_collect_fy");
        params.put("type", "1");
        params.put("fyid", houseBean.id);
        params.put("userid", CommonData.user.userid);
        params.put("status", collect ? "1" : "2");//1收藏/2取消收藏
        params.put("source", "2");
        HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject data) throws Exception {
                // On success only the in-memory flag changes, with no new search; the redraw then
                // flips the row's icon.
                if (collect) {
                    houseBean.userid = 1;
                    Toast.makeText(context, "收藏成功", Toast.LENGTH_SHORT).show();
                } else {
                    houseBean.userid = 0;
                    Toast.makeText(context, "取消收藏成功", Toast.LENGTH_SHORT).show();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Request code 1 is the login screen started from a row's favourite icon. After a successful
     * login with a user present, the list reloads so each row's favourite flag reflects that user.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (CommonData.user != null) {
                        setViewLoading(true);
                        getData(true);
                    }
                    break;
            }
        }
    }


    @Override
    public void onClick(View v) {
        // For each header bar case, the bar and its partner box are checked and the other three
        // pairs unchecked. The bar's dismiss listener later unchecks its own pair.
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
            // The keyword dialog opens with the current header text. Its result is written back to
            // the header and copied into keywords before reloading.
            case R.id.search_date_keywords:

                String text = ((TextView) headerView.findViewById(R.id.search_date_keywords)).getText().toString();
                new SearchDialog(context, text, new SearchDialog.OnBackListener() {
                    @Override
                    public void onBack(String text) {
                        ((TextView) headerView.findViewById(R.id.search_date_keywords)).setText(text);
                        keywords = ((TextView) headerView.findViewById(R.id.search_date_keywords)).getText().toString();
                        setViewLoading(true);
                        getData(true);
                    }
                }).show();
                break;
            // The search button re-reads the header text, so it also picks up text that was set
            // without going through the dialog.
            case R.id.search_search:
                keywords = ((TextView) headerView.findViewById(R.id.search_date_keywords)).getText().toString();
                setViewLoading(true);
                getData(true);
                break;

            case R.id.search_city:


                // When the shared city list isn't loaded yet, this tap only shows progress and
                // starts loading it. The city dialog opens on a later tap.
                if (SearchShortFragment.cityList == null || SearchShortFragment.cityList.isEmpty()) {
                    context.showProgress();
                    SearchShortFragment.getCity(context);
                } else {
                    new CityDialog(context, SearchShortFragment.cityList, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A new city drops the location dropdown and school lists so they get
                            // rebuilt for that city. Results and schools are then fetched again.
                            locationPopupWindow = null;
                            schoolList1 = null;
                            schoolList2 = null;
                            city = SearchShortFragment.cityList.get(position);
                            ((TextView) findViewById(R.id.search_city)).setText(city.name);
                            setViewLoading(true);
                            getData(true);
                            getSchool();
                        }
                    }).show();
                }

                break;
            case R.id.search_date:

                // The calendar dialog is built once. Its first range is parsed from starttime and
                // endtime as "yyyy.MM.dd"; if either is empty or fails to parse, the dialog starts
                // without a range.
                if (calendarDialog == null) {
                    SimpleMonthAdapter.CalendarDay startDay = null;
                    SimpleMonthAdapter.CalendarDay endDay = null;
                    if (!TextUtils.isEmpty(starttime) && !TextUtils.isEmpty(endtime)) {
                        try {
                            startDay = new SimpleMonthAdapter.CalendarDay(new SimpleDateFormat("yyyy.MM.dd").parse(starttime).getTime());
                            endDay = new SimpleMonthAdapter.CalendarDay(new SimpleDateFormat("yyyy.MM.dd").parse(endtime).getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    calendarDialog = new CalendarDialog(context, "选择日期", startDay, endDay);
                    calendarDialog.setDatePickerController(new DatePickerController() {
                        @Override
                        public int getMaxYear() {
                            // Dates can be picked up to the end of next year.
                            return Calendar.getInstance().get(Calendar.YEAR) + 1;
                        }

                        @Override
                        public void onDayOfMonthSelected(int year, int month, int day) {

                        }

                        @Override
                        public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays) {
                            // The two picked days are put in order, so picking the later day first
                            // still gives start before end. An empty selection clears both dates,
                            // which drops the date filter from the search.
                            if (selectedDays.getFirst() != null) {

                                if (selectedDays.getFirst().getDate().getTime() > selectedDays.getLast().getDate().getTime()) {
                                    starttime = selectedDays.getLast().toString();
                                    endtime = selectedDays.getFirst().toString();
                                } else {
                                    starttime = selectedDays.getFirst().toString();
                                    endtime = selectedDays.getLast().toString();
                                }

                            } else {
                                starttime = "";
                                endtime = "";
                            }
                            setViewLoading(true);
                            getData(true);

                        }
                    });
                }
                calendarDialog.show();
                break;
            case R.id.search_bar0:

                ((CheckBox) headerView.findViewById(R.id.search_bar0)).setChecked(true);
                ((CheckBox) headerView.findViewById(R.id.search_bar0_1)).setChecked(true);
                ((CheckBox) headerView.findViewById(R.id.search_bar1)).setChecked(false);
                ((CheckBox) headerView.findViewById(R.id.search_bar1_1)).setChecked(false);
                ((CheckBox) headerView.findViewById(R.id.search_bar2)).setChecked(false);
                ((CheckBox) headerView.findViewById(R.id.search_bar2_1)).setChecked(false);
                ((CheckBox) headerView.findViewById(R.id.search_bar3)).setChecked(false);
                ((CheckBox) headerView.findViewById(R.id.search_bar3_1)).setChecked(false);

                //价位
                if (pricePopupWindow == null) {
                    // Price options come from CommonData. A pick stores the option in hprice,
                    // shows its name on the bar and reloads.
                    List<SimpleBean> priceList = CommonData.getPriceList();
                    pricePopupWindow = new PricePopupWindow(context, priceList, new PricePopupWindow.FilterListener() {
                        @Override
                        public void onComplete(SimpleBean simpleBean) {
                            hprice = simpleBean;
                            ((CheckBox) headerView.findViewById(R.id.search_bar0)).setText(simpleBean.name);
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
                // The house-type dropdown opens with the current js and fx as its initial
                // selection. Its callback joins the chosen names with "/", skipping "不限"; for
                // example, "不限", "公寓" and "2人" give "公寓/2人", and with nothing left the bar shows
                // "不限".
                if (houseTypePopupWindow == null) {
                    List<SimpleBean> houseTypeNameList = CommonData.getHouseTypeNameList();
                    List<SimpleBean> houseTypeNumList = CommonData.getHouseTypeNumList();
                    List<SimpleBean> houseTypeTypeList = CommonData.getHouseTypeTypeList();

                    houseTypePopupWindow = new HouseTypePopupWindow(context, houseTypeNameList, houseTypeNumList, houseTypeTypeList, js, fx, new HouseTypePopupWindow.FilterListener() {
                        @Override
                        public void onComplete(ArrayList<SimpleBean> nameChecked, ArrayList<SimpleBean> numChecked, ArrayList<SimpleBean> typeChecked) {
                            String str = "";

                            if (nameChecked != null) {
                                for (SimpleBean simpleBean : nameChecked) {
                                    if ("不限".equals(simpleBean.name)) {
                                        continue;
                                    }
                                    if (TextUtils.isEmpty(str)) {
                                        str += simpleBean.name;
                                    } else {
                                        str = str + "/" + simpleBean.name;
                                    }
                                }
                            }


                            if (numChecked != null) {
                                for (SimpleBean simpleBean : numChecked) {
                                    if ("不限".equals(simpleBean.name)) {
                                        continue;
                                    }
                                    if (TextUtils.isEmpty(str)) {
                                        str += simpleBean.name;
                                    } else {
                                        str = str + "/" + simpleBean.name;
                                    }
                                }
                            }

                            if (typeChecked != null) {
                                for (SimpleBean simpleBean : typeChecked) {
                                    if ("不限".equals(simpleBean.name)) {
                                        continue;
                                    }
                                    if (TextUtils.isEmpty(str)) {
                                        str += simpleBean.name;
                                    } else {
                                        str = str + "/" + simpleBean.name;
                                    }
                                }
                            }
                            // The checked lists become the filters, and getData turns their ids
                            // into comma-joined parameters.
                            js = nameChecked;
                            livenum = numChecked;
                            fx = typeChecked;
                            if (!TextUtils.isEmpty(str)) {
                                ((CheckBox) headerView.findViewById(R.id.search_bar1)).setText(str);
                            } else {
                                ((CheckBox) headerView.findViewById(R.id.search_bar1)).setText("不限");
                            }
                            setViewLoading(true);
                            getData(true);
                        }
                    });
                    houseTypePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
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
                // With a city set but no schools loaded yet, this tap only starts getSchool and
                // leaves without opening the dropdown. Without a city, the dropdown is built with
                // null school lists.
                if (city != null) {
                    if (schoolList1 == null && schoolList2 == null) {
                        getSchool();
                        break;
                    }
                }
                // The school lists are passed in once, when the dropdown is built. This is why a
                // city change nulls the dropdown so it is rebuilt with the new lists.
                if (locationPopupWindow == null) {
                    locationPopupWindow = new LocationPopupWindow(context, new LocationPopupWindow.FilterListener() {
                        @Override
                        public void onComplete(SchoolBean schoolBean) {
                            // Choosing "不限" clears the coordinates, so the search carries no x or
                            // y and rows hide distances. Any other school's x and y become the
                            // search point.
                            if ("不限".equals(schoolBean.name)) {
                                longitude = null;
                                latitude = null;
                            } else {
                                longitude = schoolBean.x;
                                latitude = schoolBean.y;
                            }

                            ((CheckBox) headerView.findViewById(R.id.search_bar2)).setText(schoolBean.name);
                            setViewLoading(true);
                            getData(true);
                        }
                    }, schoolList1, schoolList2);
                    locationPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            ((CheckBox) headerView.findViewById(R.id.search_bar2)).setChecked(false);
                            ((CheckBox) headerView.findViewById(R.id.search_bar2_1)).setChecked(false);
                        }
                    });
                }
                locationPopupWindow.showAsDropDown(search_bars);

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
                // A sort pick clears the coordinates and stores the order. From then on the search
                // sends "order" instead of a location.
                if (sortPopupWindow == null) {
                    List<SimpleBean> sortList = CommonData.getSortList();
                    sortPopupWindow = new PricePopupWindow(context, sortList, new PricePopupWindow.FilterListener() {
                        @Override
                        public void onComplete(SimpleBean simpleBean) {
                            latitude = null;
                            longitude = null;
                            ((CheckBox) headerView.findViewById(R.id.search_bar3)).setText(simpleBean.name);
                            order = simpleBean;
                            setViewLoading(true);
                            getData(true);
                        }
                    });
                    sortPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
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
     * Row views are built straight from the list field. getItem and getItemId are not used: the
     * item click handler reads list itself.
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
            // Recycled row views are reused, and every field of the row is set again below so
            // nothing shows from the previous listing.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.home_item, null);
            }
            final HouseBean house = list.get(position);
            String url = house.picurl;
            if (!url.startsWith("http://")) {
                url = "http://mp2.apartment-service.example:80" + house.picurl;
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.home_item_img);
            SimpleImageLoader.display(context, imageView, url);
            ((TextView) convertView.findViewById(R.id.home_item_name)).setText(house.housename);
            ((TextView) convertView.findViewById(R.id.home_item_address)).setText(house.address);

            // A distance is shown only while both coordinates are set and the server gave a
            // non-empty distance other than "0m".
            if ((!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) && !TextUtils.isEmpty(house.diststr) && !"0m".equals(house.diststr)) {
                ((TextView) convertView.findViewById(R.id.home_item_dist)).setText(house.diststr);
                ((TextView) convertView.findViewById(R.id.home_item_dist)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) convertView.findViewById(R.id.home_item_dist)).setVisibility(View.GONE);
            }

            ((TextView) convertView.findViewById(R.id.home_item_price)).setText("¥" + house.dayprice);

            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.home_item_tag_ll);
            // The tag strip is cleared first because a recycled row still holds the tags of the
            // listing it showed before.
            layout.removeAllViews();

            if (!TextUtils.isEmpty(house.roomtypestr)) {
                View view = LayoutInflater.from(context).inflate(R.layout.home_item_tag, null);
                ((TextView) view.findViewById(R.id.home_item_tag)).setText(house.roomtypestr);
                layout.addView(view);
            }

            if (!TextUtils.isEmpty(house.livecount)) {
                View view = LayoutInflater.from(context).inflate(R.layout.home_item_tag, null);
                ((TextView) view.findViewById(R.id.home_item_tag)).setText("可住" + house.livecount + "人");
                layout.addView(view);
            }

            // easyway 1 and 0 pick different white-text tag backgrounds. Any other value, or an
            // empty easywaystr, adds no tag.
            if (!TextUtils.isEmpty(house.easywaystr)) {
                if (house.easyway == 1) {
                    View view = LayoutInflater.from(context).inflate(R.layout.home_item_tag, null);
                    ((TextView) view.findViewById(R.id.home_item_tag)).setBackgroundResource(R.drawable.tag2);
                    ((TextView) view.findViewById(R.id.home_item_tag)).setTextColor(Color.WHITE);
                    ((TextView) view.findViewById(R.id.home_item_tag)).setText(house.easywaystr);
                    layout.addView(view);

                } else if (house.easyway == 0) {
                    View view = LayoutInflater.from(context).inflate(R.layout.home_item_tag, null);
                    ((TextView) view.findViewById(R.id.home_item_tag)).setBackgroundResource(R.drawable.t6);
                    ((TextView) view.findViewById(R.id.home_item_tag)).setTextColor(Color.WHITE);
                    ((TextView) view.findViewById(R.id.home_item_tag)).setText(house.easywaystr);
                    layout.addView(view);
                }
            }


            // A userid above zero shows ctrl_collec; zero or below shows ctrl_collec_on.
            if (house.userid > 0) {
                ((ImageView) convertView.findViewById(R.id.home_item_collect)).setImageResource(R.drawable.ctrl_collec);
            } else {
                ((ImageView) convertView.findViewById(R.id.home_item_collect)).setImageResource(R.drawable.ctrl_collec_on);
            }

            // Without a signed-in user, the login screen opens with request code 1, which
            // onActivityResult handles. Otherwise the favourite is added when userid is below 1
            // and removed when it is 1 or more.
            convertView.findViewById(R.id.home_item_collect).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (CommonData.user == null) {
                        startActivityForResult(new Intent(context, LoginActivity.class), 1);
                    } else {
                        collect(house, house.userid < 1);
                    }
                }
            });

            return convertView;
        }
    }
}
