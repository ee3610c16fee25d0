package net.taldatec.wet.easyapartment.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.AreaBean;
import net.taldatec.wet.easyapartment.db.DBService;

/**
 * 地区选择：先选省，再选市
 */
public class AreaDialog {

    /**
     * One dialog, two steps. It opens on provinces, and a province with cities swaps the list to
     * them. Picking a city, or a province without cities, reports it and closes.
     */
    public static void showTwoCityDialog(final Context context, final OnCheckListener<AreaBean> listener) {
        final DBService dbService = new DBService(context);
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_area);
        final TextView titleTv = (TextView) dialog.findViewById(R.id.titlelayout_title_tv);
        titleTv.setText("选择省份");
        final AreaAdapter adapter = new AreaAdapter(context, dbService.getProvinces());
        final ListView listView = (ListView) dialog.findViewById(R.id.lv_dialogutil);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // True while provinces are shown. It is never reset, so the dialog cannot go back to
            // provinces.
            private boolean province = true;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AreaBean area = adapter.list.get(position);
                if (province) {
                    List<AreaBean> children = dbService.getChildren(area.code);
                    if (!children.isEmpty()) {
                        province = false;
                        titleTv.setText(area.name);
                        adapter.list = children;
                        adapter.notifyDataSetChanged();
                        // Scrolls to the top so the city list does not keep the province list's
                        // position.
                        listView.setSelection(0);
                        return;
                    }
                }
                // The listener also gets the dialog. dismiss() runs after the listener returns.
                listener.onCheck(area, dialog);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public interface OnCheckListener<T> {
        void onCheck(T t, Dialog dialog);
    }

    private static class AreaAdapter extends BaseAdapter {

        private Context context;
        private List<AreaBean> list;

        AreaAdapter(Context context, List<AreaBean> list) {
            this.context = context;
            this.list = list;
        }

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
            // Row views are reused, and only their text is set.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dialog_area_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.dialog_area_item_tv)).setText(list.get(position).name);
            return convertView;
        }
    }
}
