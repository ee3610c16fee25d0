package net.taldatec.wet.easyapartment.ui.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.SimpleBean;
import net.taldatec.wet.easyapartment.view.CustomTableView;

@SuppressLint("NewApi")
public class HouseTypePopupWindow1 extends PopupWindow {

	private HouseTypePopupWindow.MyAdapter adapter1;
	private HouseTypePopupWindow.MyAdapter adapter2;
	private HouseTypePopupWindow.MyAdapter adapter3;

	@SuppressLint("InflateParams")
	public HouseTypePopupWindow1(final Context context,
			List<SimpleBean> nameList, List<SimpleBean> numList,
			List<SimpleBean> typeList, ArrayList<SimpleBean> zpfs, ArrayList<SimpleBean> js, final FilterListener listener) {
		View conentView = LayoutInflater.from(context).inflate(
				R.layout.search_housetype1, null);
		setContentView(conentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));

		conentView.findViewById(R.id.empty_view).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		final GridView gridView1 = (GridView) conentView
				.findViewById(R.id.search_housetype_zpfs_gv);
		adapter1 = new HouseTypePopupWindow.MyAdapter(context, nameList);
		if(zpfs==null||zpfs.isEmpty()){
			zpfs = new ArrayList<SimpleBean>();
			zpfs.add(new SimpleBean(null, "不限"));
		}
		adapter1.setCheckedList(zpfs);
		final FrameLayout nameFrameLayout = (FrameLayout) conentView
				.findViewById(R.id.search_housetype_zpfs_fl);
		gridView1.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (gridView1.getWidth() > 0) {
							CustomTableView view = new CustomTableView(context,
									gridView1.getWidth(), gridView1
											.getHeight(), gridView1
											.getNumColumns(), adapter1
											.getCount());
							nameFrameLayout.addView(view);
							if (Build.VERSION.SDK_INT >= 16)
								gridView1
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							else
								gridView1
										.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
						}
					}
				});
		gridView1.setAdapter(adapter1);

		final GridView numGridView = (GridView) conentView
				.findViewById(R.id.search_housetype_name_gv);
		adapter2 = new HouseTypePopupWindow.MyAdapter(context, numList);
		if(js==null||js.isEmpty()){
			js = new ArrayList<SimpleBean>();
			js.add(new SimpleBean(null, "不限"));
		}
		adapter2.setCheckedList(js);
		final FrameLayout numFrameLayout = (FrameLayout) conentView
				.findViewById(R.id.search_housetype_name_fl);
		numGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (numGridView.getWidth() > 0) {
							CustomTableView view = new CustomTableView(context,
									numGridView.getWidth(), numGridView
											.getHeight(), numGridView
											.getNumColumns(), adapter2
											.getCount());
							numFrameLayout.addView(view);
							if (Build.VERSION.SDK_INT >= 16)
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
		numGridView.setAdapter(adapter2);

		final GridView typeGridView = (GridView) conentView
				.findViewById(R.id.search_housetype_ts_gv);
		adapter3 = new HouseTypePopupWindow.MyAdapter(context, typeList);
		final FrameLayout typeFrameLayout = (FrameLayout) conentView
				.findViewById(R.id.search_housetype_ts_fl);
		typeGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (typeGridView.getWidth() > 0) {
							CustomTableView view = new CustomTableView(context,
									typeGridView.getWidth(), typeGridView
											.getHeight(), typeGridView
											.getNumColumns(), adapter3
											.getCount());
							typeFrameLayout.addView(view);
							if (Build.VERSION.SDK_INT >= 16)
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
		ArrayList<SimpleBean> numL = new ArrayList<SimpleBean>();
		numL.add(new SimpleBean(null, "不限"));
		adapter3.setCheckedList(numL);
		typeGridView.setAdapter(adapter3);

		conentView.findViewById(R.id.search_housetype_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						adapter1.reset();
						adapter2.reset();
						adapter3.reset();
					}
				});

		conentView.findViewById(R.id.search_housetype_confirm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.onComplete(adapter1.getCheckedList(),
								adapter2.getCheckedList(), adapter3.getCheckedList());
						dismiss();
					}
				});

		update();
	}

	public interface FilterListener {
		void onComplete(ArrayList<SimpleBean> nameChecked,
				ArrayList<SimpleBean> numChecked,
				ArrayList<SimpleBean> typeChecked);
	}

}
