// Stands in for the service's business logic: one answer per `method`, worked out
// from the request over the model loaded from stubserver/data.json (StubServer.db); callers hold StubServer's lock.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class Service {
    static final String[] PROFILE = {"nickname", "realname", "headimage", "gender", "idnumber", "phone", "regioncode", "address", "birthday"};
    static final String[] LANDLORD_FILES = {"idfrontsml", "idaspectsml", "locationcertsml", "creditsml", "calllogsml", "propertycert1sml",
            "propertycert2sml", "vehiclecertsml", "insurancesml"};
    static final String[] LOAN_FILES = {"bankcardflow", "utilitiesflow", "busilicence", "orgcode", "regcard", "constitution"};
    static final Random random = new Random();
    static int uploads;

    @SuppressWarnings("serial")
    static class Fail extends Exception {
        Fail(String msg) {
            super(msg);
        }
    }

    static void need(boolean ok, String msg) throws Fail {
        if (!ok) {
            throw new Fail(msg);
        }
    }

    static JSONObject call(Map<String, Object> p) throws Exception {
        try {
            return handle(s(p, "method"), p);
        } catch (Exception e) {
            return new JSONObject().put("head", new JSONObject().put("code", 0).put("msg", e instanceof Fail ? e.getMessage() : "服务器错误：" + e));
        }
    }

    static JSONObject handle(String method, Map<String, Object> p) throws Exception {
        JSONObject db = StubServer.db;
        switch (method) {
            case "yc.user.sendcode": {
                String phone = s(p, "phone");
                String type = s(p, "type");
                need(hex("MD5", "<CHECKCODE_SALT>" + phone).equals(s(p, "checkcode")), "校验码错误");
                need(phone.matches("1\\d{10}") && type.matches("[1-4]"), "参数错误");
                boolean known = byPhone(phone) != null;
                need(!known || type.equals("2") || type.equals("4"), "该手机号已注册");
                need(known || type.equals("1") || type.equals("3"), "该手机号未注册");
                String code = String.format("%06d", random.nextInt(1000000));
                StubServer.codes.put(phone + "/" + type, code);
                System.out.println("[StubServer SMS] phone " + phone + " type " + type + " code " + code);
                return ok("");
            }
            case "yc.user.regist": {
                String phone = s(p, "username");
                need(byPhone(phone) == null, "该手机号已注册");
                checkCode(phone, "1", s(p, "checkcode"));
                need(s(p, "password").length() > 0, "密码不能为空");
                JSONArray users = db.getJSONArray("users");
                int id = users.length() + 1;
                users.put(new JSONObject().put("userid", "" + id).put("phone", phone).put("password", s(p, "password"))
                        .put("usertype", "1").put("nickname", "").put("gender", "0"));
                return ok(new JSONObject().put("userid", id));
            }
            case "yc.user.login": {
                JSONObject u = byPhone(s(p, "username"));
                need(u != null && u.optString("password").equals(s(p, "password")), "用户名或密码错误");
                return ok(strs(u, "userid", "usertype", "phone", "nickname", "headimage"));
            }
            case "yc.user.findpwd": {
                JSONObject u = byPhone(s(p, "username"));
                need(u != null, "该手机号未注册");
                checkCode(u.optString("phone"), "2", s(p, "checkcode"));
                u.put("password", password(p, "password"));
                return ok("");
            }
            case "yc.user.password.update": {
                JSONObject u = user(p);
                need(u.optString("password").equals(s(p, "oldpassword")), "原密码错误");
                u.put("password", password(p, "newpassword"));
                return ok("");
            }
            case "yc.user.phone.bind": {
                JSONObject u = user(p);
                String phone = s(p, "phone");
                need(u.optString("password").equals(s(p, "password")), "密码错误");
                need(byPhone(phone) == null, "该手机号已注册");
                checkCode(phone, "3", s(p, "checkcode"));
                u.put("phone", phone);
                return ok("");
            }
            case "yc.user.bankcard.get": {
                JSONObject card = user(p).optJSONObject("bankcard");
                return ok(strs(card == null ? new JSONObject() : card, "cardnum", "bankname", "cardholder"));
            }
            case "yc.user.bankcard.update": {
                JSONObject u = user(p);
                checkCode(u.optString("phone"), "4", s(p, "checkcode"));
                u.put("bankcard", new JSONObject().put("cardnum", s(p, "cardnum")).put("bankname", s(p, "bankname"))
                        .put("cardholder", s(p, "cardholder")));
                return ok("");
            }
            case "yc.user.get":
                return ok(strs(user(p), PROFILE));
            case "yc.user.update": {
                JSONObject u = user(p);
                String[] keys = {"realname", "nickname", "idnumber", "birthday", "sex", "region_code"};
                String[] to = {"realname", "nickname", "idnumber", "birthday", "gender", "regioncode"};
                for (int i = 0; i < keys.length; i++) {
                    if (p.containsKey(keys[i])) {
                        u.put(to[i], i == 3 ? date(s(p, keys[i])) : s(p, keys[i]));
                    }
                }
                return ok("");
            }
            case "yc.user.uploadheadimg": {
                JSONObject u = user(p);
                String path = store(p);
                u.put("headimage", path);
                return ok(path);
            }
            case "yc.user.landlord.get": {
                JSONObject l = landlord(user(p));
                return ok(strs(l, LANDLORD_FILES).put("leasetime", l.optString("leasetime")).put("hascarhouse", l.optInt("hascarhouse", -1)));
            }
            case "yc.user.landlord.update": {
                JSONObject l = landlord(user(p));
                l.put("leasetime", date(s(p, "leasetime")));
                if (s(p, "hascarhouse").length() > 0) {
                    l.put("hascarhouse", Integer.parseInt(s(p, "hascarhouse")));
                }
                return ok("");
            }
            case "yc.user.data.upload": {
                JSONObject u = user(p);
                int code = Integer.parseInt(s(p, "filecode"));
                String key;
                JSONObject target;
                if (s(p, "applynum").length() > 0) {
                    target = loan(s(p, "applynum"), u);
                    key = code >= 303 && code <= 308 ? LOAN_FILES[code - 303] : null;
                } else {
                    target = landlord(u);
                    key = code >= 101 && code <= 109 ? LANDLORD_FILES[code - 101] : null;
                }
                need(key != null, "文件类型错误");
                String path = store(p);
                target.put(key, path);
                return ok(path);
            }
            case "yc.base.uploadimg": {
                user(p);
                return ok(store(p));
            }
            case "yc.loan.get":
                return ok(new JSONObject(loan(s(p, "applyId"), user(p)).toString()));
            case "yc.loan.update": {
                JSONObject loan = loan(s(p, "applyid"), user(p));
                String code = s(p, "filecode");
                need(code.equals("301") || code.equals("302"), "文件类型错误");
                loan.put(code.equals("301") ? "leaselic" : "leaseotherlic", s(p, "files"));
                return ok("");
            }
            case "yc.loan.check":
                loan(s(p, "applyId"), user(p)).put("state", "submitted");
                return ok("");
            case "yc_option_list": {
                JSONArray list = db.getJSONObject("options").optJSONArray(s(p, "keytype"));
                need(list != null, "未知的选项类型");
                return ok(new JSONObject().put("list", list));
            }
            case "yc_region_list": {
                JSONArray regions = db.getJSONArray("regions");
                JSONArray list = new JSONArray();
                for (int i = 0; i < regions.length(); i++) {
                    list.put(copy(regions.getJSONObject(i), "code", "name", "phoneticize"));
                }
                return ok(new JSONObject().put("list", list));
            }
            case "yc_getregion_byip": {
                JSONObject r = region(s(p, "citycode"));
                return ok(new JSONObject().put("regioncode", r.optString("code")).put("regionname", r.optString("name"))
                        .put("phoneticize", r.optString("phoneticize")));
            }
            case "yc_school_byregcode":
                return ok(new JSONObject().put("list", region(s(p, "regcode")).getJSONArray("schools")));
            case "yc_house_search":
                return ok(search(p, false));
            case "yc_chouse_search":
                return ok(search(p, true));
            case "yc_collect_fy": {
                user(p);
                String type = s(p, "type");
                String id = s(p, "fyid");
                need(find(db.optJSONArray(type.equals("1") ? "houses" : type.equals("2") ? "chouses" : "none"), "id", id) != null, "房源不存在");
                String key = s(p, "userid") + "/" + type;
                Set<String> set = StubServer.collects.get(key);
                if (set == null) {
                    set = new LinkedHashSet<String>();
                    StubServer.collects.put(key, set);
                }
                if (s(p, "status").equals("1")) {
                    set.add(id);
                } else {
                    set.remove(id);
                }
                return ok("");
            }
            case "yc.ad.get": {
                if (s(p, "code").equals("home_top")) {
                    return ok(db.getJSONArray("banners"));
                }
                need(s(p, "code").equals("home_houserecommend"), "未知的广告位");
                JSONArray ids = db.getJSONArray("recommend");
                JSONArray list = new JSONArray();
                int end = Math.min(num(p, "EndIndex", 20), ids.length());
                for (int i = num(p, "BeginIndex", 0); i < end; i++) {
                    list.put(ad(ids.getString(i)));
                }
                return ok(list).put("count", ids.length());
            }
            case "yc_chat_send": {
                user(p);
                user(s(p, "receiveid"));
                String content = s(p, "content").trim();
                need(content.length() > 0, "内容不能为空");
                JSONArray msgs = db.getJSONArray("messages");
                int id = msgs.length() == 0 ? 1 : msgs.getJSONObject(msgs.length() - 1).optInt("id") + 1;
                msgs.put(new JSONObject().put("id", id).put("senduserid", s(p, "userid")).put("receiveid", s(p, "receiveid"))
                        .put("content", content).put("title", "").put("picture", "").put("url", "")
                        .put("createtime", now()).put("read", false));
                return ok("");
            }
            case "yc_chat_single_list": {
                String me = user(p).optString("userid");
                String peer = s(p, "receiveid");
                int lastid = s(p, "loadtype").equals("2") ? num(p, "lastid", Integer.MAX_VALUE) : Integer.MAX_VALUE;
                JSONArray msgs = db.getJSONArray("messages");
                List<JSONObject> conv = new ArrayList<JSONObject>();
                for (int i = 0; i < msgs.length(); i++) {
                    JSONObject m = msgs.getJSONObject(i);
                    String from = m.optString("senduserid");
                    String to = m.optString("receiveid");
                    if (from.equals(peer) && to.equals(me)) {
                        m.put("read", true);
                    }
                    if ((from.equals(me) && to.equals(peer) || from.equals(peer) && to.equals(me)) && m.optInt("id") < lastid) {
                        conv.add(m);
                    }
                }
                JSONArray list = new JSONArray();
                for (int i = Math.max(0, conv.size() - 10); i < conv.size(); i++) {
                    JSONObject m = conv.get(i);
                    list.put(sender(copy(m, "id", "senduserid", "receiveid", "content", "title", "picture", "url", "createtime"), m.optString("senduserid")));
                }
                return ok(list);
            }
            case "yc_chat_list": {
                String me = user(p).optString("userid");
                JSONArray msgs = db.getJSONArray("messages");
                Map<String, JSONObject> convs = new LinkedHashMap<String, JSONObject>();
                for (int i = msgs.length() - 1; i >= 0; i--) {
                    JSONObject m = msgs.getJSONObject(i);
                    boolean mine = m.optString("senduserid").equals(me);
                    if (!mine && !m.optString("receiveid").equals(me)) {
                        continue;
                    }
                    String peer = m.optString(mine ? "receiveid" : "senduserid");
                    JSONObject c = convs.get(peer);
                    if (c == null) {
                        c = sender(copy(m, "id", "content", "createtime"), peer).put("senduserid", peer).put("notreadcount", "0");
                        convs.put(peer, c);
                    }
                    if (!mine && !m.optBoolean("read")) {
                        c.put("notreadcount", "" + (c.optInt("notreadcount") + 1));
                    }
                }
                return ok(page(new ArrayList<JSONObject>(convs.values()), p));
            }
            case "yc_notice_getzknoticelist": {
                String me = user(p).optString("userid");
                JSONArray notices = db.getJSONArray("notices");
                List<JSONObject> all = new ArrayList<JSONObject>();
                for (int i = notices.length() - 1; i >= 0; i--) {
                    JSONObject n = notices.getJSONObject(i);
                    all.add(copy(n, "id", "title", "cover", "createtime").put("isreaded", contains(n.getJSONArray("readby"), me)));
                }
                return ok(new JSONObject().put("list", page(all, p)).put("recordcount", all.size()));
            }
            case "yc_notice_getzkdetails": {
                String me = user(p).optString("userid");
                JSONObject n = find(db.getJSONArray("notices"), "id", s(p, "noticeid"));
                need(n != null, "公告不存在");
                if (!contains(n.getJSONArray("readby"), me)) {
                    n.getJSONArray("readby").put(me);
                }
                return ok(copy(n, "id", "title", "cover", "createtime", "content"));
            }
            case "yc.order.get": {
                JSONObject o = order(p, false);
                return ok(new JSONObject().put("ordernum", o.optString("ordernum")).put("totalprice", o.optDouble("totalprice")));
            }
            case "yc.order.cpay.get": {
                JSONObject o = order(p, true);
                JSONObject h = find(db.getJSONArray("chouses"), "id", o.optString("chouseid"));
                JSONObject info = new JSONObject().put("housename", h.optString("housename"))
                        .put("leaseway", option("czfs", h.optString("zpfs"))).put("roomtype", option("hx", h.optString("roomtype")))
                        .put("housesquare", h.optInt("housesquare") + "㎡").put("monthprice", String.valueOf(h.optDouble("monthprice")))
                        .put("housestatetext", h.optString("leasestatusname")).put("houseaddress", h.optString("address"))
                        .put("houseimage", h.optString("picurl"));
                return ok(new JSONObject().put("cpayinfo", new JSONObject(o.getJSONObject("cpayinfo").toString())).put("chouseinfo", info));
            }
            case "yc.pay.topay": {
                JSONObject o = find(db.getJSONArray("orders"), "id", s(p, "id"));
                need(o != null, "订单不存在");
                String num = o.optString("ordernum");
                if (s(p, "type").equals("1")) {
                    String nonce = hex("MD5", num + System.nanoTime());
                    String time = "" + System.currentTimeMillis() / 1000;
                    // Unlike WeChat's app-payment sign, this string leaves out appid and is keyed
                    // with a fixed key.
                    String sign = hex("MD5", "noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1900000109&prepayid=wx" + num
                            + "&timestamp=" + time + "&key=stubserverkey").toUpperCase();
                    return ok(new JSONObject().put("partnerid", "1900000109").put("prepayid", "wx" + num).put("noncestr", nonce)
                            .put("timestamp", time).put("package", "Sign=WXPay").put("sign", sign));
                }
                String para = "partner=\"2088000000000000\"&seller_id=\"pay@easyapartment.example\"&out_trade_no=\"" + num
                        + "\"&subject=\"" + o.optString("subject") + "\"&body=\"" + o.optString("subject")
                        + "\"&total_fee=\"" + String.format("%.2f", o.optDouble("totalprice"))
                        + "\"&notify_url=\"http://pay-service.example/notify\"&service=\"mobile.securitypay.pay\""
                        + "&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
                // Alipay's mobile payment expects an RSA signature of sign_para; here sign is only
                // its SHA-256 hex digest.
                return ok(new JSONObject().put("sign_para", para).put("sign", hex("SHA-256", para)));
            }
            case "SendPosition": {
                JSONObject u = byPhone(s(p, "UserID"));
                need(u != null && u.optString("password").equals(s(p, "UserPwd")), "用户名或密码错误");
                StubServer.positions.put(u.optString("phone"), new JSONObject().put("latitude", s(p, "Latitude"))
                        .put("longitude", s(p, "Longitude")).put("type", s(p, "Type")).put("time", now()));
                return ok("");
            }
            default:
                throw new Fail("未知的方法：" + method);
        }
    }

    /** Baidu reverse geocoder: the adcode of the district nearest to location=lat,lng. */
    static JSONObject geocode(Map<String, Object> p) throws Exception {
        String[] ll = s(p, "location").split(",");
        if (ll.length != 2) {
            return new JSONObject().put("status", 2).put("message", "Parameter Invalid");
        }
        // A part that is not a number throws here; Baidu's geocoder answers a bad location with an
        // error status instead.
        double lat = Double.parseDouble(ll[0]);
        double lng = Double.parseDouble(ll[1]);
        JSONArray regions = StubServer.db.getJSONArray("regions");
        String adcode = "";
        double best = Double.MAX_VALUE;
        // The nearest district centre in data.json wins wherever the point lies, while Baidu's
        // geocoder gives the district the point is in. With no districts at all, adcode stays
        // empty and status is still 0.
        for (int i = 0; i < regions.length(); i++) {
            JSONArray ds = regions.getJSONObject(i).getJSONArray("districts");
            for (int j = 0; j < ds.length(); j++) {
                JSONObject d = ds.getJSONObject(j);
                double dist = distance(lat, lng, d.getDouble("lat"), d.getDouble("lng"));
                if (dist < best) {
                    best = dist;
                    adcode = d.getString("code");
                }
            }
        }
        return new JSONObject().put("status", 0).put("result", new JSONObject().put("addressComponent", new JSONObject().put("adcode", adcode)));
    }

    /** yc_house_search (short lets) and yc_chouse_search (long lets): filter, sort, page. */
    static JSONObject search(Map<String, Object> p, final boolean longLet) throws Exception {
        JSONArray houses = StubServer.db.getJSONArray(longLet ? "chouses" : "houses");
        String region = s(p, "regioncode");
        String kw = s(p, "keywords");
        final String priceKey = longLet ? "monthprice" : "dayprice";
        JSONObject price = s(p, "hprice").length() == 0 ? null : opt(longLet ? "cprice" : "price", s(p, "hprice"));
        List<String> js = ids(p, "js");
        List<String> fx = ids(p, "fx");
        List<String> zpfs = ids(p, "zpfs");
        List<String> fzts = ids(p, "fzts");
        int from = day(s(p, "starttime"));
        int to = day(s(p, "endtime"));
        if (from > to) {
            int t = from;
            from = to;
            to = t;
        }
        final List<JSONObject> hits = new ArrayList<JSONObject>();
        for (int i = 0; i < houses.length(); i++) {
            JSONObject h = houses.getJSONObject(i);
            String hr = h.optString("regioncode");
            double pr = h.optDouble(priceKey);
            if (region.length() > 0 && !hr.equals(region) && !(hr.substring(0, 4) + "00").equals(region)
                    || kw.length() > 0 && !h.optString("housename").contains(kw) && !h.optString("address").contains(kw)
                    || price != null && (pr < price.optDouble("min") || pr > price.optDouble("max"))
                    || !js.isEmpty() && !js.contains(h.optString("roomtype"))
                    || !fx.isEmpty() && !fx.contains(h.optString("fx"))
                    || !zpfs.isEmpty() && !zpfs.contains(h.optString("zpfs"))
                    || !Arrays.asList(h.optString("czts").split(",")).containsAll(fzts)
                    || !fits(ids(p, "livenum"), h.optInt("livecount"))
                    || from > 0 && booked(h.optJSONArray("bookings"), from, to)) {
                continue;
            }
            hits.add(h);
        }
        double[] origin = null;
        if (s(p, "x").length() > 0 && s(p, "y").length() > 0) {
            origin = new double[] {Double.parseDouble(s(p, "y")), Double.parseDouble(s(p, "x"))};
        }
        final double[] at = origin;
        final String order = s(p, "order");
        Collections.sort(hits, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(key(a), key(b));
            }

            double key(JSONObject h) {
                double price = h.optDouble(priceKey);
                return order.equals("1") ? price : order.equals("2") ? -price : order.equals("3") ? -h.optInt("id") : at != null ? distance(at, h) : 0;
            }
        });
        Set<String> collected = StubServer.collects.get(s(p, "userid") + "/" + (longLet ? "2" : "1"));
        JSONArray list = page(hits, p);
        for (int i = 0; i < list.length(); i++) {
            JSONObject h = list.getJSONObject(i);
            JSONObject o = copy(h, "id", "housename", "detailurl", "picurl", "address", "easyway", "easywaystr",
                    "leasestatusname", "leasetypename", "housesquare", "counts");
            o.put(priceKey, String.valueOf(h.optDouble(priceKey)));
            o.put("roomtypestr", option("hx", h.optString("roomtype")));
            if (longLet) {
                int way = h.optInt("zpfs");
                o.put("leaseway", "" + (way - 1)).put("leasewayname", option("czfs", "" + way)).put("roomtypename", o.optString("roomtypestr"));
            } else {
                o.put("livecount", h.optString("livecount"));
            }
            double d = origin == null ? 0 : distance(origin, h);
            o.put("diststr", origin == null ? "" : d < 1000 ? Math.round(d) + "m" : String.format("%.1fkm", d / 1000));
            o.put("userid", collected != null && collected.contains(h.optString("id")) ? num(p, "userid", 0) : 0);
            list.put(i, o);
        }
        return new JSONObject().put("list", list).put("recordcount", hits.size());
    }

    /** Whether n is in the range of one of these person options (or none is given). */
    static boolean fits(List<String> persons, int n) {
        for (String id : persons) {
            JSONObject r = opt("person", id);
            if (r != null && n >= r.optInt("min") && n <= r.optInt("max")) {
                return true;
            }
        }
        return persons.isEmpty();
    }

    static boolean booked(JSONArray bookings, int from, int to) throws Exception {
        for (int i = 0; bookings != null && i < bookings.length(); i++) {
            JSONArray b = bookings.getJSONArray(i);
            if (day(b.getString(0)) <= to && day(b.getString(1)) >= from) {
                return true;
            }
        }
        return false;
    }

    /** "yyyy.MM.dd" (or y-M-d, any separators) as yyyyMMdd; 0 when empty. */
    static int day(String s) {
        String[] a = s.split("\\D+");
        return a.length < 3 ? 0 : Integer.parseInt(a[0]) * 10000 + Integer.parseInt(a[1]) * 100 + Integer.parseInt(a[2]);
    }

    static String date(String s) {
        int d = day(s);
        return d == 0 ? s : String.format("%04d-%02d-%02d", d / 10000, d / 100 % 100, d % 100);
    }

    static JSONObject ad(String id) throws Exception {
        JSONObject h = find(StubServer.db.getJSONArray("houses"), "id", id);
        boolean longLet = h == null;
        if (longLet) {
            h = find(StubServer.db.getJSONArray("chouses"), "id", id);
        }
        String host = longLet ? "http://mp2.rental.example:80" : "http://mp2.apartment-service.example:80";
        String price = String.valueOf(h.optDouble(longLet ? "monthprice" : "dayprice"));
        price = price.endsWith(".0") ? price.substring(0, price.length() - 2) : price;
        int way = h.optInt("easyway");
        JSONObject desc = new JSONObject().put("name", h.optString("housename")).put("location", h.optString("address"))
                .put("price", price).put("easyway1", way == 1 ? h.optString("easywaystr") : "")
                .put("easyway2", way == 0 ? h.optString("easywaystr") : "")
                .put("tags", option("hx", h.optString("roomtype")) + "," + (longLet ? h.optInt("housesquare") + "㎡" : "可住" + h.optInt("livecount") + "人"));
        return new JSONObject().put("pic", host + h.optString("picurl")).put("title", h.optString("housename"))
                .put("desc", desc.toString()).put("type", "1").put("url", host + h.optString("detailurl")).put("tag", longLet ? "长租" : "短租");
    }

    // ---- model helpers ----

    static JSONObject find(JSONArray a, String key, String value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    static JSONObject byPhone(String phone) {
        return phone == null || phone.length() == 0 ? null : find(StubServer.db.optJSONArray("users"), "phone", phone);
    }

    static JSONObject user(Map<String, Object> p) throws Fail {
        return user(s(p, "userid"));
    }

    static JSONObject user(String userid) throws Fail {
        JSONObject u = find(StubServer.db.optJSONArray("users"), "userid", userid);
        need(u != null, "用户不存在");
        return u;
    }

    static JSONObject sender(JSONObject o, String userid) throws Exception {
        JSONObject u = find(StubServer.db.optJSONArray("users"), "userid", userid);
        return o.put("senduser", u == null ? "" : u.optString("nickname")).put("senduserhead", u == null ? "" : u.optString("headimage"));
    }

    static JSONObject landlord(JSONObject u) throws Exception {
        if (u.optJSONObject("landlord") == null) {
            u.put("landlord", new JSONObject());
        }
        return u.getJSONObject("landlord");
    }

    static JSONObject loan(String applynum, JSONObject u) throws Fail {
        JSONObject l = find(StubServer.db.optJSONArray("loans"), "applynum", applynum);
        need(l != null && l.optString("userid").equals(u.optString("userid")), "贷款申请不存在");
        return l;
    }

    static JSONObject order(Map<String, Object> p, boolean cpay) throws Fail {
        JSONObject o = find(StubServer.db.optJSONArray("orders"), "id", s(p, "orderId"));
        need(o != null && o.optString("userid").equals(s(p, "userid")) && cpay == o.has("cpayinfo"), "订单不存在");
        return o;
    }

    /** The service city of a city or district code (its first four digits + "00"). */
    static JSONObject region(String code) throws Fail {
        JSONObject r = code.length() == 6 ? find(StubServer.db.optJSONArray("regions"), "code", code.substring(0, 4) + "00") : null;
        need(r != null, "未找到城市");
        return r;
    }

    static JSONObject opt(String keytype, String id) {
        return find(StubServer.db.optJSONObject("options").optJSONArray(keytype), "opvalue", id);
    }

    static String option(String keytype, String id) {
        JSONObject o = opt(keytype, id);
        return o == null ? "" : o.optString("opname");
    }

    static void checkCode(String phone, String type, String code) throws Fail {
        need(code.length() > 0 && code.equals(StubServer.codes.get(phone + "/" + type)), "验证码错误");
    }

    static String password(Map<String, Object> p, String key) throws Fail {
        need(s(p, key).length() > 0, "密码不能为空");
        return s(p, key);
    }

    static String store(Map<String, Object> p) throws Fail {
        Object f = p.get("file");
        need(f instanceof StubServer.Upload, "没有上传文件");
        StubServer.Upload u = (StubServer.Upload) f;
        String path = "/upload/" + (++uploads) + "_" + u.name.replaceAll("[^\\w.-]", "_");
        StubServer.files.put(path, u.data);
        return path;
    }

    // ---- plain helpers ----

    static JSONObject ok(Object body) throws Exception {
        return new JSONObject().put("head", new JSONObject().put("code", 1).put("msg", "成功")).put("body", body);
    }

    static String s(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v instanceof String ? (String) v : "";
    }

    static int num(Map<String, Object> p, String key, int def) {
        return s(p, key).matches("\\d+") ? Integer.parseInt(s(p, key)) : def;
    }

    static List<String> ids(Map<String, Object> p, String key) {
        List<String> list = new ArrayList<String>();
        for (String id : s(p, key).split(",")) {
            if (id.trim().length() > 0) {
                list.add(id.trim());
            }
        }
        return list;
    }

    static JSONArray page(List<JSONObject> all, Map<String, Object> p) {
        int size = Math.max(1, num(p, "pagesize", 10));
        JSONArray list = new JSONArray();
        for (int i = Math.max(0, num(p, "page", 1) - 1) * size; i < all.size() && list.length() < size; i++) {
            list.put(all.get(i));
        }
        return list;
    }

    /** The keys' values as strings ("" when missing). */
    static JSONObject strs(JSONObject from, String... keys) throws Exception {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            to.put(key, from.optString(key));
        }
        return to;
    }

    static JSONObject copy(JSONObject from, String... keys) throws Exception {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
        return to;
    }

    static boolean contains(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) {
            if (a.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static double distance(double[] latLng, JSONObject h) {
        return distance(latLng[0], latLng[1], h.optDouble("y"), h.optDouble("x"));
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    static String hex(String algorithm, String s) throws Exception {
        byte[] d = MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
        return String.format("%0" + d.length * 2 + "x", new BigInteger(1, d));
    }
}
