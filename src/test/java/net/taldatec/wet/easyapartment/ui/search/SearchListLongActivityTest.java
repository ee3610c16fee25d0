package net.taldatec.wet.easyapartment.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Long-let list tests; filters, sort, collect and detail are all checked against the rows
 * StubServer returns.
 */
public class SearchListLongActivityTest extends SearchTestBase {

    // rent prices, HouseTypePopupWindow1 with 出租特色
    @Test
    public void rentPriceAndFeatures() throws Exception {
        MainActivity main = openSearchTab();
        main.findViewById(R.id.tab2).performClick();
        // tab2 brings page 1, the long-let form, forward; the city picker opens from that page.
        page(main, 1).findViewById(R.id.search_city).performClick();
        pickCity("青岛");
        Activity list = searchFrom(main, 1);
        ListView lv = (ListView) list.findViewById(R.id.home_lv);
        // rows() leaves out the header row, so 8 here means eight houses.
        waitFor(() -> rows(lv) == 8);
        assertEquals("¥2800", row(lv, 0, R.id.home_item_price));
        assertEquals("可租", row(lv, 0, R.id.home_item_title));
        assertEquals("整租", row(lv, 0, R.id.home_item_fs));

        list.findViewById(R.id.search_bar0).performClick();
        // Entry 2 of the price pop-up is the one labelled 1000-2000元; the bar shows the choice
        // afterwards.
        choose(2);
        waitFor(() -> rows(lv) == 2);
        assertEquals("1000-2000元", text(list, R.id.search_bar0));
        assertEquals("¥1500", row(lv, 1, R.id.home_item_price));

        list.findViewById(R.id.search_bar1).performClick();
        settle();
        // Grid item 2 is the 近地铁 feature; nothing is filtered until the confirm button is clicked.
        tap(popup().getContentView().findViewById(R.id.search_housetype_ts_gv), 2);
        popup().getContentView().findViewById(R.id.search_housetype_confirm).performClick();
        waitFor(() -> rows(lv) == 1);
        assertEquals("近地铁", text(list, R.id.search_bar1));
        assertEquals("台东地铁口单间", row(lv, 0, R.id.home_item_name));
    }

    // opened for the current city with no position and no cached city: all lets are searched
    @Test
    public void currentCityWithoutPosition() throws Exception {
        // Built straight from an Intent, without MainActivity; noLocation() has cleared any cached
        // position beforehand.
        Activity list = Robolectric.buildActivity(SearchListLongActivity.class, new Intent().putExtra("getCruCity", true)).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.home_lv);
        waitFor(() -> rows(lv) == 10);
        assertEquals(View.GONE, list.findViewById(R.id.loading_img).getVisibility());
    }

    // nearby; a sort order keeps the position (unlike the short-let list); collect as type 2; detail on mp2.rental
    @Test
    public void nearbySortCollectAndDetail() throws Exception {
        // Set before MainActivity is built, so the form fills in 青岛 from this position.
        setLocation(36.0617, 120.3845);
        MainActivity main = openSearchTab();
        main.findViewById(R.id.tab2).performClick();
        waitFor(() -> "青岛".equals(text(page(main, 1), R.id.search_city_tv)));
        page(main, 1).findViewById(R.id.search_nearby).performClick();
        settle();
        // Logged in before the list is built, so collect requests are sent as user 3.
        loginAs("3", "13800000002");
        Activity list = Robolectric.buildActivity(SearchListLongActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.home_lv);
        waitFor(() -> rows(lv) == 8);
        assertEquals("附近房源", text(list, R.id.titlelayout_title_tv));
        assertEquals("五四广场精装两居", row(lv, 0, R.id.home_item_name));

        list.findViewById(R.id.search_bar3).performClick();
        choose(2);
        // A sort choice reorders the rows without dropping the position.
        waitFor(() -> "崂山别墅整租".equals(row(lv, 0, R.id.home_item_name)));
        list.findViewById(R.id.search_bar3).performClick();
        choose(0);
        waitFor(() -> "五四广场精装两居".equals(row(lv, 0, R.id.home_item_name)));
        // The distance is still shown after the sort, so the position was kept.
        assertEquals(View.VISIBLE, rowView(lv, 0, R.id.home_item_dist).getVisibility());

        rowView(lv, 0, R.id.home_item_collect).performClick();
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // User 3, collect type 2; house 203 is the first row.
        assertTrue(StubServer.collected("3", "2").contains("203"));
        rowView(lv, 0, R.id.home_item_collect).performClick();
        waitFor(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StubServer.collected("3", "2").isEmpty());
        // Adapter position 1 is row 0, house 203, because position 0 is the header.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
        assertEquals("http://mp2.rental.example:80/chouse/detail/203", shadowOf(list).getNextStartedActivity().getStringExtra("url"));
    }
}
