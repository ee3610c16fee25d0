package net.taldatec.wet.easyapartment.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import net.taldatec.wet.easyapartment.R;

/**
 * 单选列表，fieldName为显示的字段名，为null时显示toString()
 */
public class SingleChoiceDialog<T> extends Dialog {

    private String title;
    private List<T> list;
    private String fieldName;
    private AdapterView.OnItemClickListener onItemClickListener;

    public SingleChoiceDialog(Context context, String title, List<T> list, String fieldName, AdapterView.OnItemClickListener onItemClickListener) {
        super(context, R.style.MyDialog);
        this.title = title;
        this.list = list;
        this.fieldName = fieldName;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_singlechoice);
        ((TextView) findViewById(R.id.dialog_singlechoice_title_tv)).setText(title);
        ListView listView = (ListView) findViewById(R.id.dialog_singlechoice_lv);
        listView.setAdapter(new ChoiceAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((RadioButton) view.findViewById(R.id.dialog_singlechoice_item_rb)).setChecked(true);
                dismiss();
                onItemClickListener.onItemClick(parent, view, position, id);
            }
        });
    }

    /**
     * fieldName must name a public field; getField sees only public ones, including inherited. A
     * missing field or failed access prints the trace and shows "". A null field value shows
     * "null".
     */
    private String getText(T item) {
        if (fieldName == null) {
            // String.valueOf shows a null item as "null" instead of throwing.
            return String.valueOf(item);
        }
        try {
            return String.valueOf(item.getClass().getField(fieldName).get(item));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private class ChoiceAdapter extends BaseAdapter {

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
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_singlechoice_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.dialog_singlechoice_item_tv)).setText(getText(list.get(position)));
            ((RadioButton) convertView.findViewById(R.id.dialog_singlechoice_item_rb)).setChecked(false);
            return convertView;
        }
    }
}
