package net.taldatec.wet.easyapartment.bean;

import org.json.JSONObject;

public class MessageBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    public String id;
    public String type;
    public String senduserid;
    public String senduser;
    public String senduserhead;
    public String title;
    public String content;
    public String createtime;
    public String picture;
    public String url;
    public String cover;
    public String notreadcount;
    public boolean isreaded;

    public MessageBean() {
    }

    /**
     * Missing keys do not throw. Absent strings become empty and isreaded false.
     */
    public MessageBean(JSONObject json) {
        id = json.optString("id");
        type = json.optString("type");
        senduserid = json.optString("senduserid");
        senduser = json.optString("senduser");
        senduserhead = json.optString("senduserhead");
        title = json.optString("title");
        content = json.optString("content");
        createtime = json.optString("createtime");
        picture = json.optString("picture");
        url = json.optString("url");
        cover = json.optString("cover");
        notreadcount = json.optString("notreadcount");
        isreaded = json.optBoolean("isreaded");
    }
}
