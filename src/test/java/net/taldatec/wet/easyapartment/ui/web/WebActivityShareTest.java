package net.taldatec.wet.easyapartment.ui.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebActivityShareTest extends AppTest {

    @Test
    public void jsShareOpensShareChooser() throws Exception {
        String url = "http://mp2.rental.example:80/chouse/detail/201";
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", url)).setup().get();
        // share is invoked the way the page's script would call it; the title button is hidden
        // until then.
        Object js = shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("YcClient");
        js.getClass().getMethod("share", String.class, String.class, String.class, String.class)
                .invoke(js, "浮山湾整租一居", "月租2800", "http://mp2.rental.example:80/img/house201.png", url);
        final View button = web.findViewById(R.id.titlelayout_func_btn);
        // The button is shown asynchronously, so this waits for it.
        waitFor(() -> button.getVisibility() == View.VISIBLE);

        button.performClick();
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("浮山湾整租一居", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the second argument, a newline, then the page URL; the image URL is not
        // included.
        assertEquals("月租2800\n" + url, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
