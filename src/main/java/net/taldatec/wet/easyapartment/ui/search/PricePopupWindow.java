/*
 * A popup that lists price options as radio buttons and reports the one tapped. The first option
 * appears checked until the user taps another. A tap records the new position, redraws the list,
 * passes that SimpleBean to the FilterListener and dismisses the popup. Tapping the empty area
 * dismisses it without a callback.
 */
package net.taldatec.wet.easyapartment.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import java.util.List;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.SimpleBean;

public class PricePopupWindow extends PopupWindow {

	private Context context;
	private MyAdapter adapter;
	/**
	 * The caller's list is kept by reference and read on every bind. A null list shows no rows.
	 */
	private List<SimpleBean> list;
	private FilterListener listener;
	public PricePopupWindow(Context context,List<SimpleBean> list,FilterListener listener){
		this.context = context;
		this.listener=listener;
		this.list=list;
		View conentView = LayoutInflater.from(context).inflate(
				R.layout.search_price, null);
		this.setContentView(conentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ListView listView=(ListView) conentView.findViewById(R.id.search_price_lv);
		// Tapping outside the list closes the popup and leaves the current selection unchanged.
		conentView.findViewById(R.id.empty_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		adapter=new MyAdapter();
		listView.setAdapter(adapter);
		update();
	}
	//内部类，继承BaseAdapter
	private class MyAdapter extends BaseAdapter{
		/**
		 * Position of the checked option. It lives as long as the adapter, so reshowing the same
		 * popup keeps the last choice.
		 */
		private int checkedPostion=0;
		public MyAdapter() {

		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = LayoutInflater.from(context)
						.inflate(R.layout.search_price_item, null);
			}
			final RadioButton radioButton = (RadioButton)view.findViewById(R.id.dialog_singlechoice_item_rb);
			SimpleBean item = list.get(position);
			radioButton.setText(item.name);
			// Every bind sets the checked state, because a recycled row may still carry an earlier
			// row's state.
			radioButton.setChecked(position == checkedPostion);
			// The click handler is replaced on each bind so a recycled button reports its current
			// position and not the one it was first created for.
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					checkedPostion = position;
					notifyDataSetChanged();
					// The listener runs before dismiss, so the popup is still showing while the
					// callback executes.
					listener.onComplete(list.get(position));
					dismiss();
				}
			});
			return view;
		}

	}
	public interface FilterListener{
		void onComplete(SimpleBean selected);
	}
}
