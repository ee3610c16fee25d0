// Stands in for the ShareSDK's OnekeyShare: collects what to share; show() lets the customize callback adjust it,
// hands title, text and url to Android's share chooser and reports onComplete to the listener.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
    private Platform.ShareParams params = new Platform.ShareParams();
    private PlatformActionListener callback;
    private ShareContentCustomizeCallback customizeCallback;

    public void setNotification(int icon, String title) {
        params.set("notificationIcon", icon);
        params.set("notificationTitle", title);
    }

    public void setAddress(String address) {
        params.set("address", address);
    }

    public void setTitle(String title) {
        params.set("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.set("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.setText(text);
    }

    public void setImagePath(String imagePath) {
        params.set("imagePath", imagePath);
    }

    public void setImageUrl(String imageUrl) {
        params.set("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.set("url", url);
    }

    public void setFilePath(String filePath) {
        params.set("filePath", filePath);
    }

    public void setComment(String comment) {
        params.set("comment", comment);
    }

    public void setSite(String site) {
        params.set("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.set("siteUrl", siteUrl);
    }

    public void setVenueName(String venueName) {
        params.set("venueName", venueName);
    }

    public void setVenueDescription(String venueDescription) {
        params.set("venueDescription", venueDescription);
    }

    public void setSilent(boolean silent) {
        params.set("silent", silent);
    }

    public void setPlatform(String platform) {
        params.set("platform", platform);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    public void show(Context context) {
        Platform platform = new Platform(0);
        if (customizeCallback != null) {
            customizeCallback.onShare(platform, params);
        }
        String title = params.getString("title");
        String text = params.getString("text");
        String url = params.getString("url");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, (text == null ? "" : text) + (url == null ? "" : "\n" + url));
        Intent chooser = Intent.createChooser(send, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
        // Reported as soon as the chooser starts, whatever the user then does; the ShareSDK calls
        // onComplete only after a platform has shared.
        if (callback != null) {
            callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
        }
    }
}
