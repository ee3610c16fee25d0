package net.taldatec.wet.easyapartment.util.net;

import android.content.Context;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.File;

public class SimpleImageLoader {

    public static void display(Context context, ImageView imageView, String url) {
        display(context, imageView, url, 0);
    }

    /**
     * 显示网络图片或本地图片文件, 失败时显示 defaultRes
     */
    public static void display(Context context, ImageView imageView, String url, int defaultRes) {
        AQuery aq = new AQuery(context).id(imageView);
        // Any string starting with "http", https included, is fetched with memory and file
        // caching. Anything else is read as a local file path.
        if (url.startsWith("http")) {
            aq.image(url, true, true, 0, defaultRes);
        } else {
            BitmapAjaxCallback callback = new BitmapAjaxCallback();
            callback.file(new File(url)).fallback(defaultRes).url(url);
            aq.image(callback);
        }
    }
}
