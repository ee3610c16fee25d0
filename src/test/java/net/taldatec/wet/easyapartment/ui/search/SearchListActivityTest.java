package net.taldatec.wet.easyapartment.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;
import net.taldatec.wet.easyapartment.ui.me.LoginActivity;
import net.taldatec.wet.easyapartment.ui.web.WebActivity;
import net.taldatec.wet.easyapartment.util.SharedPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class SearchListActivityTest extends SearchTestBase {

    static void keywords(Activity list, String text) {
        // The dialog reuses the id search_date_keywords, so the field is looked up in the dialog,
        // not the activity.
        list.findViewById(R.id.search_date_keywords).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.search_date_keywords)).setText(text);
        ShadowDialog.getLatestDialog().findViewById(R.id.search_search).performClick();
    }

    // paging stops at recordcount; the price pop-up
    @Test
    public void formSearchPagesAndFiltersByPrice() throws Exception {
        Activity list = searchFrom(openSearchTab(), 0);
        ListView lv = (ListView) list.findViewById(R.id.home_lv);
        waitFor(() -> rows(lv) == 10);
        assertEquals("¥168", row(lv, 0, R.id.home_item_price));
        lv.setSelection(10);
        // recordcount is 12, so page 2 adds only 2 rows.
        waitFor(() -> rows(lv) == 12);
        // all 12 loaded: up and down again, and a third page (houses 21+) is not asked for
        JSONArray houses = StubServer.state().getJSONArray("houses");
        // These 9 copies bring the store to 21 houses. A third page would return them, so the
        // count staying at 12 shows it was never asked for.
        for (int i = 0; i < 9; i++) {
            // Copying through toString gives a separate object, so the new id leaves house 2
            // unchanged.
            houses.put(new JSONObject(houses.getJSONObject(2).toString()).put("id", "12" + i));
        }
        lv.setSelection(0);
        settle();
        lv.setSelection(12);
        settle();
        assertEquals(12, rows(lv));

        list.findViewById(R.id.search_bar0).performClick();
        choose(2);
        waitFor(() -> rows(lv) == 4);
        assertEquals("100-200元", text(list, R.id.search_bar0));
        assertEquals("¥128", row(lv, 1, R.id.home_item_price));
    }

    // a next page answered with no list keeps the rows, and that page is asked for again
    @Test
    public void pageWithNoList() throws Exception {
        Activity list = searchFrom(openSearchTab(), 0);
        ListView lv = (ListView) list.findViewById(R.id.home_lv);
        waitFor(() -> rows(lv) == 10);
        // The reply has a recordcount but no list.
        StubServer.reply("yc_house_search", new JSONObject().put("head", new JSONObject().put("code", 1))
                .put("body", new JSONObject().put("recordcount", 12)));
        String errors = errorsWhile(() -> lv.setSelection(10));
        assertFalse(errors, errors.contains("NullPointerException"));
        assertEquals(10, rows(lv));
        // With normal replies restored, scrolling away and back must ask for page 2 again.
        StubServer.reset();
        lv.setSelection(0);
        settle();
        lv.setSelection(10);
        waitFor(() -> rows(lv) == 12);
    }

    // opened for the current city with no position: the cached city is searched
    @Test
    public void currentCityWithoutPosition() throws Exception {
        new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).putValue("yc_getregion_byip",
                "{\"regioncode\":\"370100\",\"regionname\":\"济南\",\"phoneticize\":\"jinan\"}");
        // getCruCity with no location falls back to the cached 济南.
        Activity list = Robolectric.buildActivity(SearchListActivity.class, new Intent().putExtra("getCruCity", true)).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.home_lv);
        waitFor(() -> rows(lv) == 2);
        assertEquals("济南", text(list, R.id.search_city_tv));
        // The loading image is hidden once the results are in.
        assertEquals(View.GONE, list.findViewById(R.id.loading_img).getVisibility());
    }

    // collect when logged out -> login -> the list refreshes; collect, uncollect
    @Test
    public void collectLogsInFirst() throws Exception {
        Activity list = searchFrom(openSearchTab(), 0);
        ListView lv = (ListView) list.findViewById(R.id.home_lv);
        waitFor(() -> rows(lv) == 10);
        rowView(lv, 0, R.id.home_item_collect).performClick();
        ShadowActivity.IntentForResult login = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        Activity la = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        ((TextView) la.findViewById(R.id.login_phone)).setText("13800000002");
        ((TextView) la.findViewById(R.id.login_pwd)).setText("123456");
        la.findViewById(R.id.login_login).performClick();
        waitFor(() -> la.isFinishing());
        // The house is renamed before the login result arrives, so the refresh shows up as a new
        // name.
        StubServer.state().getJSONArray("houses").getJSONObject(0).put("housename", "新名");
        // RESULT_OK from login is what makes the list reload.
        shadowOf(list).receiveResult(login.intent, Activity.RESULT_OK, null);
        waitFor(() -> "新名".equals(row(lv, 0, R.id.home_item_name)));

        rowView(lv, 0, R.id.home_item_collect).performClick();
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // The collect is saved for user 3, the one who just logged in.
        assertTrue(StubServer.collected("3", "1").contains("101"));
        assertEquals(R.drawable.ctrl_collec, shadowOf(((ImageView) rowView(lv, 0, R.id.home_item_collect)).getDrawable()).getCreatedFromResId());
        rowView(lv, 0, R.id.home_item_collect).performClick();
        waitFor(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StubServer.collected("3", "1").isEmpty());
    }

    // city pick, location pop-up (schools of the city), sort pop-up
    @Test
    public void cityLocationAndSort() throws Exception {
        Activity list = searchFrom(openSearchTab(), 0);
        ListView lv = (ListView) list.findViewById(R.id.home_lv);
        waitFor(() -> rows(lv) == 10);
        list.findViewById(R.id.search_city).performClick();
        pickCity("青岛");
        waitFor(() -> rows(lv) == 8);
        assertEquals("青岛", text(list, R.id.search_city));
        // until the schools of the new city are in, the bar asks for them
        waitFor(() -> {
            // Each click before the schools arrive does not open the location popup. The loop
            // repeats until it does.
            list.findViewById(R.id.search_bar2).performClick();
            return popup() instanceof LocationPopupWindow;
        });
        settle();
        ListView schools = (ListView) popup().getContentView().findViewById(R.id.part_lv2);
        schools.performItemClick(schools.getChildAt(1), 1, 0);
        waitFor(() -> "市北三居家庭房".equals(row(lv, 0, R.id.home_item_name)));
        assertEquals("中国海洋大学", text(list, R.id.search_bar2));
        // A distance is shown while a school position is chosen.
        assertEquals("1.6km", row(lv, 0, R.id.home_item_dist));

        // a sort order drops the position: back to the default order there are no distances
        list.findViewById(R.id.search_bar3).performClick();
        choose(1);
        waitFor(() -> "黄岛学府公寓".equals(row(lv, 0, R.id.home_item_name)));
        list.findViewById(R.id.search_bar3).performClick();
        choose(0);
        waitFor(() -> "海景公寓 浮山湾一居".equals(row(lv, 0, R.id.home_item_name)));
        // The default order carries no position, so the distance is hidden.
        assertEquals(View.GONE, rowView(lv, 0, R.id.home_item_dist).getVisibility());
    }

    // keyword dialog, tap -> detail page, empty view
    @Test
    public void keywordsDetailAndEmptyView() throws Exception {
        Activity list = searchFrom(openSearchTab(), 0);
        ListView lv = (ListView) list.findViewById(R.id.home_lv);
        waitFor(() -> rows(lv) == 10);
        // Leading and trailing spaces are trimmed, so the bar shows 五四.
        keywords(list, " 五四 ");
        waitFor(() -> rows(lv) == 1);
        assertEquals("五四", text(list, R.id.search_date_keywords));
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://mp2.apartment-service.example:80/house/detail/102", detail.getStringExtra("url"));
        assertEquals("五四广场温馨两居", detail.getStringExtra("title"));

        keywords(list, "火星");
        waitFor(() -> rows(lv) == 0);
        // Zero results show the empty view.
        assertEquals(View.VISIBLE, list.findViewById(R.id.search_empty).getVisibility());
    }

    // rules of HouseTypePopupWindow.MyAdapter: 不限 clears the others, another clears 不限, the last stays, reset
    @Test
    public void typePopupUnlimitedRules() throws Exception {
        MainActivity main = openSearchTab();
        tap(page(main, 0).findViewById(R.id.search_housetype_name_gv), 2);
        Activity list = searchFrom(main, 0);
        ListView lv = (ListView) list.findViewById(R.id.home_lv);
        waitFor(() -> rows(lv) == 3);
        list.findViewById(R.id.search_bar1).performClick();
        settle();
        View names = popup().getContentView().findViewById(R.id.search_housetype_name_gv);
        View nums = popup().getContentView().findViewById(R.id.search_housetype_num_gv);
        // The popup starts from the form's pick.
        assertEquals(Arrays.asList("两居室"), checked(names));
        tap(names, 1);
        assertEquals(Arrays.asList("一居室", "两居室"), checked(names));
        tap(names, 2);
        // Unchecking the only checked name is refused, so 一居室 stays.
        tap(names, 1);
        assertEquals(Arrays.asList("一居室"), checked(names));
        tap(names, 0);
        // Tapping 不限 clears the others, and tapping it again leaves it checked.
        tap(names, 0);
        assertEquals(Arrays.asList("不限"), checked(names));
        tap(names, 1);
        tap(nums, 4);
        assertEquals(Arrays.asList("5人以上"), checked(nums));
        // Cancel resets both grids to 不限, not to the state before the popup opened.
        popup().getContentView().findViewById(R.id.search_housetype_cancel).performClick();
        assertEquals(Arrays.asList("不限"), checked(names));
        assertEquals(Arrays.asList("不限"), checked(nums));

        tap(names, 3);
        popup().getContentView().findViewById(R.id.search_housetype_confirm).performClick();
        waitFor(() -> rows(lv) == 2);
        assertEquals("三居室", text(list, R.id.search_bar1));
        assertEquals("市北三居家庭房", row(lv, 0, R.id.home_item_name));
    }

    // the form's yyyy.MM.dd dates search, are parsed back into the list's calendar, and clear
    @Test
    public void formDatesInTheListCalendar() throws Exception {
        JSONArray houses = StubServer.state().getJSONArray("houses");
        for (int i = 0; i < houses.length(); i++) {
            // All bookings are cleared so that only the one below affects the results.
            houses.getJSONObject(i).put("bookings", new JSONArray());
        }
        // Booking day 11 to day 11 blocks house 0 inside the 10-12 range, so it drops out of the
        // 海景 results.
        houses.getJSONObject(0).getJSONArray("bookings").put(new JSONArray().put(day(11)).put(day(11)));
        MainActivity main = openSearchTab();
        View form = page(main, 0);
        ((TextView) form.findViewById(R.id.search_date_keywords)).setText("海景");
        form.findViewById(R.id.search_date).performClick();
        dayCell(10).performClick();
        dayCell(12).performClick();
        Activity list = searchFrom(main, 0);
        ListView lv = (ListView) list.findViewById(R.id.home_lv);
        waitFor(() -> rows(lv) == 1);
        assertEquals("崂山石老人海景房", row(lv, 0, R.id.home_item_name));

        list.findViewById(R.id.search_date).performClick();
        // Days 10 and 12 are drawn as range ends and day 11 as inside, which shows the form's
        // dates were parsed back.
        assertEquals(Color.parseColor("#2bb673"), dayColor(10));
        assertEquals(Color.parseColor("#d5f0e3"), dayColor(11));
        assertEquals(Color.parseColor("#2bb673"), dayColor(12));
        // Clearing the dates lets the booked house back in, which gives 2 rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.titlelayout_func_btn).performClick();
        waitFor(() -> rows(lv) == 2);
    }
}
