/*
 * Runs a five-tab home screen: each button in main_bars shows the fragment at the same position in
 * fragmentList inside main_fl and hides the rest. onCreate builds the fragments, picks the
 * starting tab from the "index" extra, fills the shared filter lists in CommonData from cache and
 * server, and acts on a pending ActivityLoading.messageBean once. The order tab and the tab at
 * position 4 need CommonData.user. Without a user, the previous tab is checked again and
 * LoginActivity opens, and onActivityResult switches to the wanted tab after a successful login.
 */
package net.taldatec.wet.easyapartment.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseActivity;
import net.taldatec.wet.easyapartment.base.BaseFragment;
import net.taldatec.wet.easyapartment.bean.SimpleBean;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.ui.home.HomeFragment;
import net.taldatec.wet.easyapartment.ui.loading.ActivityLoading;
import net.taldatec.wet.easyapartment.ui.me.LoginActivity;
import net.taldatec.wet.easyapartment.ui.me.MeFragment;
import net.taldatec.wet.easyapartment.ui.message.MessageListActivity;
import net.taldatec.wet.easyapartment.ui.message.MessageSysListActivity;
import net.taldatec.wet.easyapartment.ui.search.SearchFragment;
import net.taldatec.wet.easyapartment.ui.web.OrderFragment;
import net.taldatec.wet.easyapartment.ui.web.WebActivity;
import net.taldatec.wet.easyapartment.ui.web.WebFragment;
import net.taldatec.wet.easyapartment.util.ActivityManager;
import net.taldatec.wet.easyapartment.util.Exit;
import net.taldatec.wet.easyapartment.util.SharedPreferencesHelper;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Positions 0 to 4 are also used as child indexes of main_bars, so both orders must stay the
	 * same.
	 */
	private List<BaseFragment> fragmentList;
	public static final int villageIndex = 2;
	public static final int orderIndex = 3;
	/**
	 * Last tab actually shown; used to check the old tab again when a tab needs login.
	 */
	private int index;
	/**
	 * Tracks whether back was pressed recently, for the press-twice-to-exit check.
	 */
	private Exit mExit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.main);
		mExit=new Exit();
		((RadioGroup) findViewById(R.id.main_bars)).setOnCheckedChangeListener(this);
		// Must run before the range check below, which reads fragmentList.size().
		prepareTabFragments();
		index = getIntent().getIntExtra("index", 0);
		// Out-of-range extras fall back to the first tab; for example, 7 with five fragments
		// becomes 0.
		if (index >= fragmentList.size() || index < 0) {
			index = 0;
		}
		((RadioButton) ((RadioGroup) findViewById(R.id.main_bars)).getChildAt(index)).setChecked(true);
		
		initHouseParams();
		
		// The message type selects the target: an article page, the order tab, or one of two
		// message lists.
		if(ActivityLoading.messageBean != null) {
		    if("1".equals(ActivityLoading.messageBean.type)) { //文章内容
                String url = "http://mp2.apartments.example:80/Country/Detail/" + ActivityLoading.messageBean.id;
                Intent i = new Intent(context, WebActivity.class);
                i.putExtra("url", url);
                i.putExtra("title", "文章详情");
                startActivity(i);
            } else if("2".equals(ActivityLoading.messageBean.type)) { //订单
                // Checking the order button goes through onCheckedChanged, so without a user this
                // opens login instead.
                index = orderIndex;
                ((RadioButton) ((RadioGroup) findViewById(R.id.main_bars)).getChildAt(index)).setChecked(true);
            } else if("3".equals(ActivityLoading.messageBean.type)) { //系统消息
                startActivity(new Intent(context, MessageSysListActivity.class));
            } else if("4".equals(ActivityLoading.messageBean.type)) {
                startActivity(new Intent(context, MessageListActivity.class));
            }
		    
		    // Cleared so that a later onCreate does not act on the same message again.
		    ActivityLoading.messageBean = null;
		}
		
	}

	/**
	 * Each key type fills its own shared list in CommonData.
	 */
	private void initHouseParams() {
		
		getkey("hx", CommonData.houseTypeNameList);
		getkey("price", CommonData.priceList);
		getkey("cprice", CommonData.cpriceList);
        getkey("fwlx", CommonData.houseTypeTypeList);
        getkey("person", CommonData.houseTypeNumList);
        getkey("czts", CommonData.houseCZTSList);
        getkey("czfs", CommonData.houseZPFSList);
	}
	
	// Fills the list from the cached options first, then refreshes cache and list from the server
	private void getkey(String keytype, final List<SimpleBean> dataList) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", "yc_option_list");
		params.put("keytype", keytype);
		
		final SharedPreferencesHelper spf = new SharedPreferencesHelper(context);
		String value = spf.getValue(keytype);
		// The cached text is the body saved by onComplete, so it is parsed the same way and shows
		// options before the request returns.
		if(!TextUtils.isEmpty(value)) {
			try {
				JSONObject body = new JSONObject(value);
				if (null != body) {
					JSONArray array = body.optJSONArray("list");
					if (null != array) {
						
						List<SimpleBean> list = new ArrayList<>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.optJSONObject(i);
							SimpleBean option = new SimpleBean(json.optString("opvalue"), json.optString("opname"));
							list.add(option);
						}
						if (null != dataList) {
							dataList.clear();
							// A null-valued option always comes first, so a body with 3 options
							// gives 4 entries.
							dataList.add(new SimpleBean(null, "不限"));
							dataList.addAll(list);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The request is asynchronous. Each callback writes only its own list, so the seven
		// requests may finish in any order.
		HttpTool.doPost(context, "http://www.apartments.example:15000/service", params, new HttpListener(context) {

			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				JSONObject body = jsonObject.optJSONObject("body");
				if (null != body) {
					// The whole body is cached before parsing, even when it has no "list" array.
					spf.putValue(keytype, body.toString());
					JSONArray array = body.optJSONArray("list");
					if (null != array) {
						
						List<SimpleBean> list = new ArrayList<>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.optJSONObject(i);
							SimpleBean option = new SimpleBean(json.optString("opvalue"), json.optString("opname"));
							list.add(option);
						}
						if (null != dataList) {
							dataList.clear();
							dataList.add(new SimpleBean(null, "不限"));
							dataList.addAll(list);
						}
					}
				}
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from the order tab and 2 from tab 4 in onCheckedChanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1 && CommonData.user != null) {
				((RadioButton) ((RadioGroup) findViewById(R.id.main_bars)).getChildAt(orderIndex)).setChecked(true);
			}
			if (requestCode == 2 && CommonData.user != null) {
				((RadioButton) ((RadioGroup) findViewById(R.id.main_bars)).getChildAt(4)).setChecked(true);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// This local value shadows the field; the field is updated by onCheckedChanged when the
		// button changes.
		int index = intent.getIntExtra("index", 0);
		String type = intent.getStringExtra("type");

		if (index >= fragmentList.size() || index < 0) {
			index = 0;
		}
		// The sub-index is set before checking the button. If the order tab is already checked,
		// RadioGroup fires no change event and the fragment is not refreshed here.
		if (index == orderIndex) {
			OrderFragment fragment = (OrderFragment) fragmentList.get(orderIndex);
			if ("1".equals(type)) {
				fragment.setIndex(1);
			} else {
				fragment.setIndex(0);
			}

		}
		((RadioButton) ((RadioGroup) findViewById(R.id.main_bars)).getChildAt(index)).setChecked(true);
	}

	public void refreshOrder() {
		// Posted through the handler so the refresh runs later on the handler's thread. isAdded
		// skips a fragment that was never shown.
		handler.post(new Runnable() {
			public void run() {
				OrderFragment fragment = (OrderFragment) fragmentList.get(orderIndex);
				if (fragment.isAdded()) {
					fragment.refresh();
				}
			}
		});
	}
	
	public void refreshOrder(final String url) {
		handler.post(new Runnable() {
			public void run() {	
				OrderFragment fragment = (OrderFragment) fragmentList.get(orderIndex);
				// Behaves the same as refreshOrder().
				if(fragment.isAdded()) {
					fragment.refresh();
				}
			}
		});
	}

	private void prepareTabFragments() {
		// The device id is sent as a query parameter of the village page URL.
		String imei = getIMEI(context);
		fragmentList = new ArrayList<BaseFragment>();
		fragmentList.add(new HomeFragment());
		fragmentList.add(new SearchFragment());
		WebFragment villageFragment = new WebFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", "回农村");
		bundle.putString("url", "http://mp2.apartments.example:80/country/index?imei=" + imei);
		villageFragment.setArguments(bundle);
		fragmentList.add(villageFragment);
		fragmentList.add(new OrderFragment());
		fragmentList.add(new MeFragment());
	}

	public static String getIMEI(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		// A null device id becomes empty, so the URL never contains the text "null".
		if (imei == null) {
			imei = "";
		}
		return imei;
	}

	/**
	 * Fragments are added only the first time they are shown; after that they are hidden and
	 * shown, which keeps their state.
	 */
	private void loadFragment(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragmentList.size(); i++) {
			Fragment fragment = fragmentList.get(i);
			if (i == index) {
				if (!fragment.isAdded()) {
					ft.add(R.id.main_fl, fragment);
				}
				ft.show(fragment);
			} else {
				if (fragment.isAdded()) {
					ft.hide(fragment);
				}
			}
		}
		// Allows committing after the state was saved, for example when called from
		// onActivityResult or onNewIntent. The change may then be lost if the activity is
		// restored.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Home, village and order fragments are refreshed on every selection if already added;
		// search and tab 4 are only shown.
		switch (checkedId) {
		case R.id.bar_home:
			index = 0;
			loadFragment(0);
			HomeFragment homeFragment = (HomeFragment) fragmentList.get(0);
			if(homeFragment.isAdded()) {
				homeFragment.refreshAD();
			}
			break;
		case R.id.bar_village:
			index = villageIndex;
			loadFragment(villageIndex);
			WebFragment villageFragment = (WebFragment) fragmentList.get(villageIndex);
			if (villageFragment.isAdded()) {
				villageFragment.refresh();
			}
			break;
		case R.id.bar_search:
			index = 1;
			loadFragment(1);
			break;
		case R.id.bar_order:
			// Checking the previous button again calls this method once more, which reloads that
			// tab.
			if (CommonData.user == null) {
				((RadioButton) ((RadioGroup) findViewById(R.id.main_bars)).getChildAt(index)).setChecked(true);
				// No login screen opens when the previous tab was position 4.
				if (index != 4) {
					startActivityForResult(new Intent(context, LoginActivity.class), 1);
				}
			} else {
				index = orderIndex;
				loadFragment(orderIndex);
				OrderFragment fragment = (OrderFragment) fragmentList.get(orderIndex);
				if (fragment.isAdded()) {
					fragment.refresh();
				}

			}
			break;
		case R.id.bar_me:
			if (CommonData.user == null) {
				((RadioButton) ((RadioGroup) findViewById(R.id.main_bars)).getChildAt(index)).setChecked(true);
				// Unlike the order branch, login opens whatever the previous tab was.
				startActivityForResult(new Intent(context, LoginActivity.class), 2);
			} else {
				index = 4;
				loadFragment(4);
			}
			break;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super, so the default finishing is replaced by the exit check.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			pressAgainExit();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void pressAgainExit() {
		// A second press while mExit reports true ends the app. The process is killed directly
		// when ActivityManager tracks no activities; otherwise ActivityManager.exit handles them.
		if(mExit.isExit()) {
			if(ActivityManager.getInstance().getActivityList() ==  null || ActivityManager.getInstance().getActivityList().size() == 0) {
				android.os.Process.killProcess(android.os.Process.myPid());	
			}else {
				ActivityManager.getInstance().exit();
			}
		}else {
			// The first press shows a hint and starts the one-second window.
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mExit.doExitInOneSecond();
		}
	}
}
