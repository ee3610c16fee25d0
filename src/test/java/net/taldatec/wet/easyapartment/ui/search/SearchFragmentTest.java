package net.taldatec.wet.easyapartment.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.SimpleBean;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;
import net.taldatec.wet.easyapartment.util.SharedPreferencesHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SearchFragmentTest extends SearchTestBase {

    static String first(Intent intent, String key) {
        return ((SimpleBean) ((List<?>) intent.getSerializableExtra(key)).get(0)).name;
    }

    static String city(Intent intent) {
        return ((SimpleBean) intent.getSerializableExtra("city")).id;
    }

    // city from the location, house type, dates (tapped later day first), keywords
    @Test
    public void shortFormSearch() throws Exception {
        // The stub resolves these coordinates to 青岛, region 370200.
        setLocation(36.0874, 120.3747);
        MainActivity main = openSearchTab();
        View form = page(main, 0);
        waitFor(() -> "青岛".equals(text(form, R.id.search_city_tv)));
        // The resolved city is cached under yc_getregion_byip. Other tests seed this key to skip
        // the location.
        assertEquals("370200", new JSONObject(new SharedPreferencesHelper(main).getValue("yc_getregion_byip")).get("regioncode"));

        // Item 2 of this grid is 两居室, which is checked in the "js" extra below.
        tap(form.findViewById(R.id.search_housetype_name_gv), 2);
        form.findViewById(R.id.search_date).performClick();
        dayCell(5).performClick();
        // The later day is tapped first, yet the range is still ordered from day 3 to day 5.
        dayCell(3).performClick();
        assertEquals(day(3), text(form, R.id.search_date_from));
        assertEquals(day(5), text(form, R.id.search_date_to));
        form.findViewById(R.id.search_date).performClick();
        // When the calendar is reopened, the day inside the range gets the in-range color.
        assertEquals(Color.parseColor("#d5f0e3"), dayColor(4));
        ((TextView) form.findViewById(R.id.search_date_keywords)).setText("海景");
        form.findViewById(R.id.search_confirm).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("370200", city(next));
        assertEquals("两居室", first(next, "js"));
        assertEquals(day(3), next.getStringExtra("starttime"));
        assertEquals(day(5), next.getStringExtra("endtime"));
        assertEquals("海景", next.getStringExtra("keywords"));
    }

    // city from the cache, then picked; nearby takes the cached city, with or without a location
    @Test
    public void shortFormCachedAndPickedCityAndNearby() throws Exception {
        new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).putValue("yc_getregion_byip",
                "{\"regioncode\":\"370100\",\"regionname\":\"济南\",\"phoneticize\":\"jinan\"}");
        // cityList is static and outlives a test, so it is cleared to see it loaded again here.
        SearchShortFragment.cityList = null;
        MainActivity main = openSearchTab();
        View form = page(main, 0);
        assertEquals("济南", text(form, R.id.search_city_tv));
        waitFor(() -> SearchShortFragment.cityList != null);
        form.findViewById(R.id.search_city).performClick();
        pickCity("北京");
        assertEquals("北京", text(form, R.id.search_city_tv));

        form.findViewById(R.id.search_nearby).performClick();
        settle();
        // No location is set, so a toast shows, yet the nearby list still opens without a
        // latitude.
        assertEquals("GPS定位失败", ShadowToast.getTextOfLatestToast());
        Intent nearby = shadowOf(main).getNextStartedActivity();
        assertNull(nearby.getStringExtra("latitude"));
        assertEquals("附近房源", nearby.getStringExtra("title"));
        // Nearby uses the cached city 370100, not the 北京 picked above.
        assertEquals("370100", city(nearby));

        setLocation(36.66, 117.02);
        form.findViewById(R.id.search_nearby).performClick();
        settle();
        nearby = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchListActivity.class.getName(), nearby.getComponent().getClassName());
        assertEquals("36.66", nearby.getStringExtra("latitude"));
        assertEquals("117.02", nearby.getStringExtra("longitude"));
    }

    @Test
    public void longFormSearchAndNearby() throws Exception {
        setLocation(36.0874, 120.3747);
        MainActivity main = openSearchTab();
        // tab2 shows page 1, the long form.
        main.findViewById(R.id.tab2).performClick();
        View form = page(main, 1);
        waitFor(() -> "青岛".equals(text(form, R.id.search_city_tv)));
        // gv1 fills the "zpfs" extra and gv fills "js".
        tap(form.findViewById(R.id.search_housetype_name_gv1), 1);
        tap(form.findViewById(R.id.search_housetype_name_gv), 1);
        ((TextView) form.findViewById(R.id.search_date_keywords)).setText("浮山");
        form.findViewById(R.id.search_confirm).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchListLongActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("370200", city(next));
        assertEquals("一居室", first(next, "js"));
        assertEquals("整租", first(next, "zpfs"));
        assertEquals("浮山", next.getStringExtra("keywords"));

        form.findViewById(R.id.search_nearby).performClick();
        settle();
        Intent nearby = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchListLongActivity.class.getName(), nearby.getComponent().getClassName());
        assertEquals("36.0874", nearby.getStringExtra("latitude"));
        assertEquals("120.3747", nearby.getStringExtra("longitude"));
        assertEquals("370200", city(nearby));
    }
}
