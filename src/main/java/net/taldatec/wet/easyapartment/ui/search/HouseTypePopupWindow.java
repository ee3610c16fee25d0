/*
 * Builds a full-width popup with three grids of check boxes and hands the chosen items to a
 * FilterListener. Each grid is backed by a MyAdapter that keeps its own checked list. The first
 * and third grids start from the js and fx arguments, and the second always starts on the null-id
 * entry. A one-shot layout listener per grid adds a CustomTableView once the grid has been
 * measured. Cancel resets every grid to its first item, confirm reports the three checked lists
 * and closes, and tapping the empty area closes without reporting.
 */
package net.taldatec.wet.easyapartment.ui.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.SimpleBean;
import net.taldatec.wet.easyapartment.view.CustomTableView;

@SuppressLint("NewApi")
public class HouseTypePopupWindow extends PopupWindow {

	private MyAdapter nameAdapter;
	private MyAdapter numAdapter;
	private MyAdapter typeAdapter;

	@SuppressLint("InflateParams")
	public HouseTypePopupWindow(final Context context,
			List<SimpleBean> nameList, List<SimpleBean> numList,
			List<SimpleBean> typeList,ArrayList<SimpleBean> js,ArrayList<SimpleBean> fx, final FilterListener listener) {
		View conentView = LayoutInflater.from(context).inflate(
				R.layout.search_housetype, null);
		setContentView(conentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set along with focus and outside touch so that touches outside
		// the popup can dismiss it.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		conentView.findViewById(R.id.empty_view).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		final GridView nameGridView = (GridView) conentView
				.findViewById(R.id.search_housetype_name_gv);
		nameAdapter = new MyAdapter(context, nameList);
		// With no prior selection the grid starts on the null-id entry, which setCheckedList maps
		// to the list's own null-id item.
		if(js==null||js.isEmpty()){
			js = new ArrayList<SimpleBean>();
			js.add(new SimpleBean(null, "不限"));
		}
		nameAdapter.setCheckedList(js);
		final FrameLayout nameFrameLayout = (FrameLayout) conentView
				.findViewById(R.id.search_housetype_name_fl);
		nameGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Layout can run before the grid has a size, so waiting for a positive
						// width gives the overlay real dimensions, column count and item count.
						if (nameGridView.getWidth() > 0) {
							CustomTableView view = new CustomTableView(context,
									nameGridView.getWidth(), nameGridView
											.getHeight(), nameGridView
											.getNumColumns(), nameAdapter
											.getCount());
							nameFrameLayout.addView(view);
							// The listener removes itself so the overlay is added only once; the
							// older removal method covers API levels below 16.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								nameGridView
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							else
								nameGridView
										.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
						}
					}
				});
		nameGridView.setAdapter(nameAdapter);

		final GridView numGridView = (GridView) conentView
				.findViewById(R.id.search_housetype_num_gv);
		numAdapter = new MyAdapter(context, numList);
		// The second grid ignores any earlier choice and always opens on the null-id entry.
		ArrayList<SimpleBean> numChecked = new ArrayList<SimpleBean>();
		numChecked.add(new SimpleBean(null, "不限"));
		numAdapter.setCheckedList(numChecked);
		final FrameLayout numFrameLayout = (FrameLayout) conentView
				.findViewById(R.id.search_housetype_num_fl);
		numGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (numGridView.getWidth() > 0) {
							CustomTableView view = new CustomTableView(context,
									numGridView.getWidth(), numGridView
											.getHeight(), numGridView
											.getNumColumns(), numAdapter
											.getCount());
							numFrameLayout.addView(view);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								numGridView
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							else
								numGridView
										.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
						}
					}
				});
		numGridView.setAdapter(numAdapter);

		final GridView typeGridView = (GridView) conentView
				.findViewById(R.id.search_housetype_type_gv);
		typeAdapter = new MyAdapter(context, typeList);
		if(fx==null||fx.isEmpty()){
			fx = new ArrayList<SimpleBean>();
			fx.add(new SimpleBean(null, "不限"));
		}
		typeAdapter.setCheckedList(fx);
		final FrameLayout typeFrameLayout = (FrameLayout) conentView
				.findViewById(R.id.search_housetype_type_fl);
		typeGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (typeGridView.getWidth() > 0) {
							CustomTableView view = new CustomTableView(context,
									typeGridView.getWidth(), typeGridView
											.getHeight(), typeGridView
											.getNumColumns(), typeAdapter
											.getCount());
							typeFrameLayout.addView(view);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								typeGridView
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							else
								typeGridView
										.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
						}
					}
				});
		typeGridView.setAdapter(typeAdapter);

		conentView.findViewById(R.id.search_housetype_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancel only resets the selections; the popup stays open and the listener
						// is not called.
						nameAdapter.reset();
						numAdapter.reset();
						typeAdapter.reset();
					}
				});

		conentView.findViewById(R.id.search_housetype_confirm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The listener receives each adapter's own checked list object rather than
						// a copy, in name, num, type order.
						listener.onComplete(nameAdapter.getCheckedList(),
								numAdapter.getCheckedList(), typeAdapter.getCheckedList());
						dismiss();
					}
				});

		update();
	}

	/**
	 * Adapter for one grid of check boxes that always keeps at least one item checked and treats a
	 * null-id item as exclusive, so checking it clears the rest.
	 */
	public static class MyAdapter extends BaseAdapter {
		private Context context;
		private List<SimpleBean> list;
		/**
		 * Holds the list's own SimpleBean instances, so contains() in getView matches the
		 * displayed items.
		 */
		private ArrayList<SimpleBean> checkedList = new ArrayList<SimpleBean>();

		public MyAdapter(Context context, List<SimpleBean> list) {
			super();
			this.context = context;
			this.list = list;
		}

		/**
		 * Checks only the first list item; a null or empty list leaves the selection untouched.
		 */
		public void reset() {
			if (list != null && list.size() > 0) {
				checkedList.clear();
				checkedList.add(list.get(0));
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Maps a selection onto items of list by id. Each bean matches the first list item with an
		 * equal id, or the first null-id item when its own id is null, and beans with no match are
		 * dropped. For example, ids [null, "2"] against list ids [null, "1", "2"] check the first
		 * and third items.
		 */
		public void setCheckedList(ArrayList<SimpleBean> checkedList){
			this.checkedList.clear();
			if (list != null && checkedList!=null) {
				for(SimpleBean s:checkedList){
					for(int i=0;i<list.size();i++){
						SimpleBean simpleBean = list.get(i);
						if (s.id == null) {
							if(simpleBean.id == null){
								this.checkedList.add(simpleBean);
								break;
							}
						}else{
							if(s.id.equals(simpleBean.id)){
								this.checkedList.add(simpleBean);
								break;
							}
						}
					}
				}
			}
		}

		public ArrayList<SimpleBean> getCheckedList() {
			return checkedList;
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
		public View getView(int position, View view, ViewGroup viewGroup) {
			if (view == null)
				view = LayoutInflater.from(context).inflate(
						R.layout.search_housetype_item, null);
			final CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.search_housetype_item_rb);
			final SimpleBean item = list.get(position);
			checkBox.setText(item.name);
			// Checked state is taken from checkedList on every bind, so recycled views show the
			// right state after notifyDataSetChanged.
			checkBox.setChecked(checkedList.contains(item));
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the null-id item makes it the only checked item; tapping it while it
					// is checked re-checks it, so it cannot be turned off directly.
					if(item.id==null){//不限
						if(checkBox.isChecked()){
							checkedList.clear();
							checkedList.add(item);
						}else{
							checkBox.setChecked(true);
						}
					}else{
						if (checkBox.isChecked()) {
							if(item.id==null){//如果选择了不限就清空所有
								checkedList.clear();
							}else{//如果没选择不限就删除不限
								// Picking a real item drops the null-id entry when it heads the
								// list, so the two are never checked together.
								if(list.get(0).id==null){
									checkedList.remove(list.get(0));
								}
							}
							checkedList.add(item);
						} else {
							if(item.id==null){
								checkBox.setChecked(true);
							}else{
								// The last checked item cannot be cleared: with only B checked,
								// unchecking B re-checks it; with A and B checked, it removes B.
								if (checkedList.size() == 1) {
									checkBox.setChecked(true);
								} else {
									checkedList.remove(item);
								}
							}
						}
					}
					// Redraws every cell so that boxes changed indirectly, such as a dropped
					// null-id entry, match checkedList.
					notifyDataSetChanged();
				}
			});
			return view;
		}
	}

	/**
	 * Receives the three checked lists in grid order when confirm is tapped.
	 */
	public interface FilterListener {
		void onComplete(ArrayList<SimpleBean> nameChecked,
				ArrayList<SimpleBean> numChecked,
				ArrayList<SimpleBean> typeChecked);
	}

}
