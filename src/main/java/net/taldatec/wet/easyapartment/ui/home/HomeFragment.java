/*
 * Shows a pull-to-refresh home screen: a list of recommended entries under a header carousel of
 * banner ads, both loaded by POST requests to one service. onRefresh fetches the banners through
 * getAD and the first list page through getData, and onLoadingMore asks for the next window of
 * entries. A runnable on the shared handler repeats the refreshing call every five minutes. Banner
 * auto-advance uses a Timer whose one-shot task posts the next page index to the same handler,
 * which moves the pager and checks the matching indicator dot. Each page selection, manual or
 * automatic, schedules the next task, so the carousel keeps cycling.
 */
package net.taldatec.wet.easyapartment.ui.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.PullFragment;
import net.taldatec.wet.easyapartment.bean.AD;
import net.taldatec.wet.easyapartment.ui.web.WebActivity;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;
import net.taldatec.wet.easyapartment.util.net.SimpleImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends PullFragment implements OnClickListener {
    /**
     * Banners from the last non-empty getAD response, null until one arrives; the pager, dots and
     * handler all index into it modulo its size.
     */
    private List<AD> adlist;

    private ViewPager viewPager;

    /**
     * Start of the last list window loaded: 0 after a refresh and raised by 20 on each completed
     * load-more.
     */
    private int beginindex = 0;

    /**
     * The single pending auto-advance task, replaced by purgeTimer each time the next advance is
     * scheduled.
     */
    private MTimerTask mTimerTask;
    private Timer mNewsTimer;
    private RadioGroup pointRadioGroup;

    /**
     * Absolute pager position, not a banner index; it grows without wrapping and is taken modulo
     * adlist's size when mapped to a dot.
     */
    private int mPointIndex = 0;

    private ListView listView;
    /**
     * Entries behind the list rows; replaced on refresh and appended to on load-more.
     */
    private List<AD> list;
    private MyAdapter adapter;
    private boolean getADSuccess;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, null);
        listView = (ListView) view.findViewById(R.id.home_lv);
        setRefreshView(listView);
        ((TextView) view.findViewById(R.id.titlelayout_title_tv)).setText("安居");
        // The back button is hidden but keeps its listener, so onClick's case for it is only
        // reached if the button is shown again.
        view.findViewById(R.id.titlelayout_left_btn).setVisibility(View.GONE);
        view.findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        View headerView = LayoutInflater.from(context).inflate(R.layout.home_header, null);
        // The header is added before setAdapter, which older Android versions require for header
        // views.
        listView.addHeaderView(headerView);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The header takes list position 0, so row positions are one ahead of indexes into
                // list; a tap on the header itself is ignored.
                if(position!=0) {
                    AD ad = list.get(position-1);
                    startActivity(new Intent(context,
                            WebActivity.class).putExtra("url", ad.url)
                            .putExtra("title", ad.title));
                }
            }
        });
        viewPager = (ViewPager) headerView.findViewById(R.id.home_vp);
        // While a finger drags across the pager, pulling is turned off so horizontal swipes are
        // not taken as a pull; release or cancel turns it back on. Returning false leaves the
        // event to the pager's own swipe handling.
        viewPager.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setPullEnabled(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        setPullEnabled(false);
                        break;
                }
                return false;
            }
        });
        pointRadioGroup = (RadioGroup) headerView
                .findViewById(R.id.home_point_rg);
        setRefreshing(true);
        // Starts the five-minute cycle of runnable, 300000 ms being 5 × 60 × 1000.
        handler.postDelayed(runnable,300000);
        return view;
    }
    /**
     * Re-posts itself every time it runs, so one post keeps it going until onDestroy removes it
     * from handler.
     */
    Runnable runnable =new Runnable(){
        @Override
        public void run() {
            setRefreshing(true);
            handler.postDelayed(this, 300000);
        }
    };
    @Override
    public void onDestroy() {
        // Both schedulers are stopped: runnable would otherwise keep re-posting itself, and the
        // Timer thread would keep sending messages to handler after the view is gone.
        handler.removeCallbacks(runnable);
        if (mNewsTimer != null) {
            mNewsTimer.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onRefresh() {
        // Banners and the first list page are requested side by side; only getData's response
        // clears the refreshing and loading states.
        getAD();
        getData(true);
    }

    @Override
    protected void onLoadingMore() {
        getData(false);
    }
    private class MTimerTask extends TimerTask {
        /**
         * Runs on the Timer's background thread, so it only bumps the position and hands it to
         * handler, which makes the view changes on the thread that created it. Each task runs
         * once; the next is queued from onPageSelected.
         */
        public void run() {
            mPointIndex++;
            Message message = new Message();
            message.what = mPointIndex;
            handler.sendMessage(message);
        }
    }
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // msg.what is the absolute page position; with 3 banners and position 7 the dot at 7 %
            // 3 = 1 is checked. Scrolling to 7 fires onPageSelected, which schedules the following
            // advance.
            int index = msg.what;
            RadioButton radioBtn = (RadioButton) pointRadioGroup
                    .getChildAt(index % adlist.size());
            radioBtn.setChecked(true);
            viewPager.setCurrentItem(index, true);
        }
    };

    private void initViewPager() {
        // Returning on a null or empty list keeps the modulo math below from dividing by zero.
        if (adlist==null||adlist.isEmpty()) {
            return;
        }
        pointRadioGroup.removeAllViews();
        mPointIndex = 0;
        // Each dot is 25 px wide; one dot is added per banner.
        RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(25, RadioGroup.LayoutParams.WRAP_CONTENT);
        for (AD ad : adlist) {
            RadioButton radioBtn = new RadioButton(context);
            // Dots cannot be clicked, so they only mirror the pager's position.
            radioBtn.setClickable(false);
            radioBtn.setBackgroundDrawable(null);
            radioBtn.setButtonDrawable(R.drawable.point_selector);
            pointRadioGroup.addView(radioBtn, p);
        }
        viewPager.setAdapter(new ViewPagerAdapter());
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes update mPointIndex too, so the next timer tick continues from the page
                // the user reached instead of jumping back.
                mPointIndex = position;
                RadioButton radioBtn = (RadioButton) pointRadioGroup
                        .getChildAt(position % adlist.size());
                radioBtn.setChecked(true);
                // Rescheduling on every selection restarts the 5 s countdown, so a manual swipe
                // delays the next auto-advance, and each automatic advance queues the one after
                // it.
                purgeTimer();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Only with two or more banners are the dots shown and auto-advance started; one banner
        // gets a single page, no dots and no timer. mPointIndex was reset to 0, so the first dot
        // is checked.
        if (adlist.size() != 0 && adlist.size() != 1) {
            pointRadioGroup.setVisibility(View.VISIBLE);
            ((RadioButton) pointRadioGroup.getChildAt(mPointIndex))
                    .setChecked(true);
            purgeTimer();
        } else {
            pointRadioGroup.setVisibility(View.GONE);
        }
    }
    private static final long SCORLL_DELAY = 5000;
    /**
     * Cancels any pending task and schedules a new one-shot task 5000 ms ahead on one lazily
     * created Timer; a cancelled TimerTask cannot be scheduled again, so a fresh instance is made
     * each time.
     */
    private void purgeTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = new MTimerTask();
        if (mNewsTimer == null) {
            mNewsTimer = new Timer();
        }
        mNewsTimer.schedule(mTimerTask, SCORLL_DELAY);
    }

    public class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // more than one ad: practically endless pages for looping
            return adlist==null||adlist.size()==0 ? 0 : (adlist.size() == 1 ? 1
                    : Integer.MAX_VALUE);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so equality with the
            // view is enough.
            return view.equals(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            // Each page is a fresh ImageView, and its position is folded by modulo so the endless
            // page count cycles through the banners: with 4 banners, position 9 shows banner 9 % 4
            // = 1.
            ImageView imageView;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageView = new ImageView(context);
            imageView.setLayoutParams(params);
            SimpleImageLoader.display(context,
                    imageView, adlist.get(position % adlist.size()).pic);
            imageView.setScaleType(ScaleType.FIT_XY);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A banner of type "1" opens its url in WebActivity under a fixed title.
                    if ("1".equals(adlist.get(position % adlist.size()).type)) {// h5
                        context.startActivity(new Intent(
                                context, WebActivity.class).putExtra(
                                "url",
                                adlist.get(position % adlist.size()).url)
                                .putExtra("title", "易房宝"));
                    } else if ("2"
                            .equals(adlist.get(position % adlist.size()).type)) {

                    }
                }
            });
            ((ViewPager) container).addView(imageView);
            return imageView;
        }
    }
    /**
     * Public entry point that reloads only the banners, leaving the list below untouched.
     */
    public void refreshAD() {
        getAD();
    }

    private void getAD() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", "yc.ad.get");
        params.put("code", "home_top");

        HttpTool.doPost(context, "http://www.service-host.example:15000/service", params,
                new HttpListener(context) {

                    @Override
                    public void onComplete(JSONObject json) throws Exception {
                        getADSuccess=true;
                        JSONArray jArray = json.optJSONArray("body");
                        // A missing or empty body leaves adlist and the carousel as they were;
                        // only a non-empty array replaces them and rebuilds the pager.
                        if (jArray != null && jArray.length() != 0) {
                            JSONObject adJson;
                            List<AD> data = new ArrayList<AD>();

                            for (int i = 0; i < jArray.length(); i++) {
                                adJson = jArray.optJSONObject(i);
                                AD ad = new AD();
                                ad.pic = adJson.optString("pic");
                                ad.title = adJson.optString("title");
                                ad.desc = adJson.optString("desc");
                                ad.type = adJson.optString("type");
                                ad.url = adJson.optString("url");
                                ad.tag = adJson.optString("tag");

                                data.add(ad);
                            }
                            // adlist is swapped as a whole before initViewPager, so the new
                            // adapter and the handler read the new banners.
                            adlist=data;
                            initViewPager();
                        }
                    }

                });
    }
    private void getData(final boolean isrefresh) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", "yc.ad.get");
        params.put("code", "home_houserecommend");
        // Refresh asks for 0 to 20; load-more asks for beginindex + 20 to beginindex + 40, so
        // after two completed load-mores beginindex is 40 and the request is 60 to 80. beginindex
        // only moves in onComplete, so a load-more that never completes asks for the same window
        // next time.
        String BeginIndex = (beginindex + 20) + "";
        String EndIndex = (beginindex + 40) + "";
        if (isrefresh) {
            BeginIndex = "0";
            EndIndex = "20";
        }
        params.put("BeginIndex", BeginIndex);
        params.put("EndIndex", EndIndex);

        HttpTool.doPost(context, "http://www.service-host.example:15000/service", params,
                new HttpListener(context) {
                    @Override
                    public boolean onResult(String url, JSONObject json,
                                            AjaxStatus status) throws Exception {
                        // Both indicators are cleared here whichever load started the request.
                        setRefreshing(false);
                        setLoading(false);
                        return false;
                    }

                    @Override
                    public void onComplete(JSONObject json) throws Exception {
                        JSONArray jArray = json.optJSONArray("body");
                        List<AD> data = new ArrayList<AD>();
                        // A missing body gives an empty page, so a refresh then empties the list.
                        if (jArray != null) {
                            JSONObject adJson;

                            for (int i = 0; i < jArray.length(); i++) {
                                adJson = jArray.optJSONObject(i);
                                AD ad=new AD();
                                ad.pic = adJson.optString("pic");
                                ad.title = adJson.optString("title");
                                ad.desc = adJson.optString("desc");
                                ad.type = adJson.optString("type");
                                ad.url = adJson.optString("url");
                                ad.tag = adJson.optString("tag");
                                data.add(ad);
                            }
                        }
                        // Refresh replaces the list and resets the offset; load-more appends,
                        // which needs list to have been set by an earlier refresh.
                        if (isrefresh) {
                            list = data;
                            beginindex = 0;
                        } else {
                            beginindex += 20;
                            list.addAll(data);
                        }
                        int count = 0;
                        try {
                            // count is the server's total; load-more stays on only while fewer
                            // entries than that are held. optInt yields 0 when the key is absent,
                            // which turns load-more off.
                            count = json.optInt("count");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (list != null && list.size() < count) {
                            setLoadMoreEnbled(true);
                        } else {
                            setLoadMoreEnbled(false);
                        }
                        // Rows are redrawn from list after it has been replaced or extended.
                        adapter.notifyDataSetChanged();
                    }

                });
    }

    @Override
    public void onClick(View v) {
        // The back button closes the host activity; other views fall through.
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                context.finish();
                break;

            default:
                break;
        }
    }


    /**
     * getItem and getItemId return placeholders; the item click listener reads list directly
     * instead.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list==null?0:list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the tag container is cleared below before it is refilled,
            // keeping a previous entry's tags from showing.
            if(convertView==null) {
                convertView=LayoutInflater.from(context).inflate(R.layout.home_item,null);
            }
            AD ad=list.get(position);
            ImageView imageView=(ImageView)convertView.findViewById(R.id.home_item_img);
            SimpleImageLoader.display(context,imageView,ad.pic);

            LinearLayout layout=(LinearLayout)convertView.findViewById(R.id.home_item_tag_ll);
            layout.removeAllViews();
            try {
                // desc holds a JSON object with name, location, price, tags, easyway1 and
                // easyway2; if it fails to parse, the catch blanks the three text fields so a
                // recycled row shows no stale text.
                JSONObject jsonObject=new JSONObject(ad.desc);
                ((TextView)convertView.findViewById(R.id.home_item_name)).setText(jsonObject.optString("name"));
                ((TextView)convertView.findViewById(R.id.home_item_address)).setText(jsonObject.optString("location"));
                ((TextView)convertView.findViewById(R.id.home_item_price)).setText("¥"+jsonObject.optString("price"));
                String easyway1=jsonObject.optString("easyway1");
                String easyway2=jsonObject.optString("easyway2");
                String tags=jsonObject.optString("tags");
                // tags is comma separated, and each piece becomes one default-styled chip; "a,b"
                // gives two chips.
                if(!TextUtils.isEmpty(tags)){
                    String[] array=tags.split(",");
                    for(String tag:array){
                        View view= LayoutInflater.from(context).inflate(R.layout.home_item_tag,null);
                        ((TextView)view.findViewById(R.id.home_item_tag)).setText(tag);
                        layout.addView(view);
                    }
                }
                // The easyway values are added after the plain tags, as white-text chips with
                // their own backgrounds; an empty value adds no chip.
                if (!TextUtils.isEmpty(easyway1)) {
                    View view= LayoutInflater.from(context).inflate(R.layout.home_item_tag,null);
                    ((TextView)view.findViewById(R.id.home_item_tag)).setText(easyway1);
                    ((TextView)view.findViewById(R.id.home_item_tag)).setBackgroundResource(R.drawable.tag2);
                    ((TextView)view.findViewById(R.id.home_item_tag)).setTextColor(Color.WHITE);
                    layout.addView(view);
                }
                if (!TextUtils.isEmpty(easyway2)) {
                    View view= LayoutInflater.from(context).inflate(R.layout.home_item_tag,null);
                    ((TextView)view.findViewById(R.id.home_item_tag)).setText(easyway2);
                    ((TextView)view.findViewById(R.id.home_item_tag)).setBackgroundResource(R.drawable.t6);
                    ((TextView)view.findViewById(R.id.home_item_tag)).setTextColor(Color.WHITE);
                    layout.addView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ((TextView)convertView.findViewById(R.id.home_item_name)).setText("");
                ((TextView)convertView.findViewById(R.id.home_item_address)).setText("");
                ((TextView)convertView.findViewById(R.id.home_item_price)).setText("");
            }
            return convertView;
        }
    }
}
