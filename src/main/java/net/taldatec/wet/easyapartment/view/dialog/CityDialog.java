package net.taldatec.wet.easyapartment.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.SimpleBean;

/**
 * 选择城市，按拼音首字母分组显示
 */
public class CityDialog extends Dialog {

    /**
     * Equal first letters must sit next to each other in this list, because a header is shown
     * wherever the letter differs from the row before. An unsorted list would repeat letters.
     */
    private List<SimpleBean> list;
    private AdapterView.OnItemClickListener onItemClickListener;

    public CityDialog(Context context, List<SimpleBean> list, AdapterView.OnItemClickListener onItemClickListener) {
        super(context, R.style.MyDialog);
        this.list = list;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_city);
        ListView listView = (ListView) findViewById(R.id.friends_display);
        listView.setAdapter(new CityAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes before the caller's listener runs. The position passed on
                // indexes the list given to the constructor.
                dismiss();
                onItemClickListener.onItemClick(parent, view, position, id);
            }
        });
    }

    /**
     * Header key is the label's first character in upper case. A null or empty label gives "", so
     * such items share one empty header.
     */
    private static String letter(SimpleBean bean) {
        return TextUtils.isEmpty(bean.label) ? "" : bean.label.substring(0, 1).toUpperCase();
    }

    private class CityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_city_item, parent, false);
            }
            SimpleBean bean = list.get(position);
            String letter = letter(bean);
            // Recycled rows may still carry a visible header, so both branches set visibility.
            // Example: labels "beijing", "baoding", "chengdu" get headers B, none, C.
            if (position == 0 || !letter.equals(letter(list.get(position - 1)))) {
                convertView.findViewById(R.id.friends_item_header_parent).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.friends_item_header_text)).setText(letter);
            } else {
                convertView.findViewById(R.id.friends_item_header_parent).setVisibility(View.GONE);
            }
            ((TextView) convertView.findViewById(R.id.friends_item)).setText(bean.name);
            return convertView;
        }
    }
}
