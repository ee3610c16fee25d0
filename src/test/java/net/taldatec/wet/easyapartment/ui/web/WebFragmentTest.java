package net.taldatec.wet.easyapartment.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;
import net.taldatec.wet.easyapartment.ui.me.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebFragmentTest extends AppTest {

    @Test
    public void villageTabLoadsTheCountryPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bar_village).performClick();
        settle();
        Fragment village = main.getSupportFragmentManager().findFragmentById(R.id.main_fl);
        // The village tab must put a visible WebFragment into main_fl; any other fragment there
        // fails the test.
        assertTrue(village instanceof WebFragment && village.isVisible());
        WebView webView = (WebView) village.getView().findViewById(R.id.webview);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The URL is the assertion message, so a failure shows the page that actually loaded.
        assertTrue(page, page.startsWith("http://mp2.apartments.example:80/country/index?imei="));
        TextView title = (TextView) village.getView().findViewById(R.id.titlelayout_title_tv);
        assertEquals("回农村", title.getText().toString());
        // A title call from the page must replace the title bar text once the main looper has
        // settled.
        WebActivityTest.js(webView, "title", "乡村游");
        settle();
        assertEquals("乡村游", title.getText().toString());
        WebActivityTest.js(webView, "dologin", "/country/index");
        // dologin must use startActivityForResult; a plain startActivity leaves nothing here, and
        // the chained call throws.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        WebActivityTest.locationIsAskedPerOrigin(webView);
        // after browsing on, coming back to the tab reloads the country page
        webView.loadUrl("http://mp2.apartments.example:80/Country/Detail/5");
        main.findViewById(R.id.bar_home).performClick();
        main.findViewById(R.id.bar_village).performClick();
        // Equal to the first URL, imei query included, so switching tabs reloaded the country page
        // rather than keeping the detail page.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }
}
