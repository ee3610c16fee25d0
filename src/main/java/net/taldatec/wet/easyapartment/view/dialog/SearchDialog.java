package net.taldatec.wet.easyapartment.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.easyapartment.R;

import org.json.JSONArray;

/**
 * 输入搜索关键字，下面列出搜索历史
 */
public class SearchDialog extends Dialog {

    private String text;
    private OnBackListener onBackListener;
    private List<String> history = new ArrayList<String>();

    public SearchDialog(Context context, String text, OnBackListener onBackListener) {
        super(context, R.style.dialog_full);
        this.text = text;
        this.onBackListener = onBackListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_dialog);
        final EditText editText = (EditText) findViewById(R.id.search_date_keywords);
        editText.setText(text);
        editText.setSelection(editText.getText().length());
        findViewById(R.id.search_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(editText.getText().toString().trim());
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                back(editText.getText().toString().trim());
                return true;
            }
        });

        try {
            JSONArray array = new JSONArray(getPreferences().getString("keywords", "[]"));
            for (int i = 0; i < array.length(); i++) {
                history.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ListView listView = (ListView) findViewById(R.id.search_lv);
        listView.setAdapter(new HistoryAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                back(history.get(position));
            }
        });
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences("search_history", Context.MODE_PRIVATE);
    }

    private void back(String text) {
        if (text.length() > 0) {
            history.remove(text);
            history.add(0, text);
            JSONArray array = new JSONArray();
            for (int i = 0; i < history.size() && i < 10; i++) {
                array.put(history.get(i));
            }
            getPreferences().edit().putString("keywords", array.toString()).commit();
        }
        dismiss();
        onBackListener.onBack(text);
    }

    private class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return history.size();
        }

        @Override
        public Object getItem(int position) {
            return history.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_dialog_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.search_dialog_item_tv)).setText(history.get(position));
            return convertView;
        }
    }

    public interface OnBackListener {
        void onBack(String text);
    }
}
