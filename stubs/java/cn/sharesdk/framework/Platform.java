// Stands in for the ShareSDK's Platform: here the one platform is Android's share chooser (id 0), which has no
// account to keep. ShareParams holds what is shared; the customize callback may change it.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_SHARE = 9;

    private int id;

    public Platform(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isValid() {
        return false;
    }

    public void removeAccount() {
    }

    public static class ShareParams {
        private HashMap<String, Object> params = new HashMap<String, Object>();

        public void set(String key, Object value) {
            params.put(key, value);
        }

        public String getString(String key) {
            return (String) params.get(key);
        }

        public void setText(String text) {
            set("text", text);
        }
    }
}
