/*
 * A full-screen popup that picks a location in two steps: a left list of parts from
 * CommonData.getLocationList(), and two school lists of which one is shown at a time. Tapping part
 * row 0 shows the first school list and row 1 shows the second, while partIndex drives the
 * left-hand highlight. Tapping a school stores which list and row were chosen in selectPart and
 * selectIndex, redraws both school lists so the check mark moves, dismisses the popup and passes
 * that SchoolBean to the FilterListener. Each school list gets a placeholder entry named "不限" at
 * index 0.
 */
package net.taldatec.wet.easyapartment.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.SchoolBean;
import net.taldatec.wet.easyapartment.bean.SimpleBean;
import net.taldatec.wet.easyapartment.common.CommonData;

public class LocationPopupWindow extends PopupWindow {

	private Context context;
	/**
	 * Row of the left list drawn as highlighted. It starts at 0, so the first part is highlighted
	 * before any tap.
	 */
	private int partIndex = 0;
	private List<SimpleBean> partList;
	private PartAdapter partAdapter;
	private SchoolAdapter schoolAdapter1;
	private SchoolAdapter schoolAdapter2;
	private List<SchoolBean> schoolList1;
	private List<SchoolBean> schoolList2;
	/**
	 * selectPart is 0 or 1 after a school tap and selectIndex is the row tapped. Their starting
	 * value of -1 matches no adapter's part, so no check mark shows until a school is chosen.
	 */
	private int selectPart=-1;
	private int selectIndex=-1;
	private FilterListener listener;
	public LocationPopupWindow(Context context,FilterListener listener,List<SchoolBean> schoolList1,List<SchoolBean> schoolList2){
		this.context=context;
		this.listener=listener;
		View conentView = LayoutInflater.from(context).inflate(
				R.layout.search_location, null);
		this.setContentView(conentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Tapping the area outside the lists closes the popup without calling the listener.
		conentView.findViewById(R.id.empty_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		partList=CommonData.getLocationList();
		final ListView listView1 = (ListView)conentView.findViewById(R.id.part_lv1);
		final ListView listView2 = (ListView)conentView.findViewById(R.id.part_lv2);
		final ListView listView3 = (ListView)conentView.findViewById(R.id.part_lv3);
		// The click listener below redraws this local adapter, so this instance is the one that
		// must be attached to listView1.
		final PartAdapter partAdapter=new PartAdapter();
		listView1.setAdapter(partAdapter);
		this.schoolList1=schoolList1;
		this.schoolList2=schoolList2;
		// A null list becomes an empty one so the placeholder can still be inserted. Each school
		// list therefore has at least one row.
		if(this.schoolList1==null){
			this.schoolList1=new ArrayList<SchoolBean>();
		}
		if(this.schoolList2==null){
			this.schoolList2=new ArrayList<SchoolBean>();
		}
		// The same bean is inserted at index 0 of both lists. When the caller passes non-null
		// lists, the entry goes into those same list objects. Picking it hands the listener a bean
		// with only its name set.
		SchoolBean unlimited=new SchoolBean();
		unlimited.name="不限";
		this.schoolList1.add(0, unlimited);
		this.schoolList2.add(0, unlimited);
		// The part numbers 0 and 1 must match the selectPart values written by the listView2 and
		// listView3 handlers, or the check mark would never show.
		schoolAdapter1=new SchoolAdapter(0,this.schoolList1);
		schoolAdapter2=new SchoolAdapter(1,this.schoolList2);
		listView2.setAdapter(schoolAdapter1);
		listView3.setAdapter(schoolAdapter2);
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				partIndex=position;
				// Positions other than 0 and 1 only move the highlight and leave the visible
				// school list as it was.
				if(position==0){
					listView2.setVisibility(View.VISIBLE);
					listView3.setVisibility(View.GONE);
				}else if(position==1){
					listView2.setVisibility(View.GONE);
					listView3.setVisibility(View.VISIBLE);
				}
				// The redraw makes the left list restyle every row against the new partIndex.
				partAdapter.notifyDataSetChanged();
			}
		});
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// Both values are set before the redraw. For example, tapping row 2 of the second
				// list sets selectPart=1 and selectIndex=2, so only schoolAdapter2's row 2 shows
				// the mark.
				selectIndex=position;
				selectPart=0;
				schoolAdapter1.notifyDataSetChanged();
				schoolAdapter2.notifyDataSetChanged();
				// The popup is dismissed before the listener runs, so the listener sees it already
				// closed.
				dismiss();
				listener.onComplete(LocationPopupWindow.this.schoolList1.get(position));
			}
		});
		listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				selectIndex=position;
				selectPart=1;
				schoolAdapter1.notifyDataSetChanged();
				schoolAdapter2.notifyDataSetChanged();
				dismiss();
				listener.onComplete(LocationPopupWindow.this.schoolList2.get(position));
			}
		});
		update();
	}
	/**
	 * Binds one school list. The part field records which of the two lists this adapter serves,
	 * and getView compares it with selectPart.
	 */
	private class SchoolAdapter extends BaseAdapter{

		List<SchoolBean> schoolList;
		int part;
		public SchoolAdapter(int part, List<SchoolBean> schoolList) {
			super();
			this.schoolList=schoolList;
			this.part=part;
		}

		@Override
		public int getCount() {
			return schoolList==null?0:schoolList.size();
		}

		@Override
		public Object getItem(int position) {
			return schoolList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so both branches below set the check mark's visibility. This
			// stops a reused row from keeping an old mark.
			if(convertView==null){
				convertView=LayoutInflater.from(context).inflate(R.layout.symptom_list_item, null);
			}
			// Prints the values behind the check-mark decision to standard output each time a row
			// is bound.
			System.out.println("part="+part+",selectPart="+selectPart+",selectIndex="+selectIndex+",position="+position);
			if (part == selectPart && selectIndex == position) {
				convertView.findViewById(R.id.item_right).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.item_right).setVisibility(View.GONE);
			}
			SchoolBean school=schoolList.get(position);
			((TextView)convertView.findViewById(R.id.item_name)).setText(school.name);
			return convertView;
		}

	}

	/**
	 * Binds partList and styles the partIndex row as selected. That row gets a white background,
	 * green text, a visible left marker and the jt3 arrow. Every other row is reset to
	 * transparent, black text, an invisible marker and jt1. getItem returns null, so only
	 * positions identify parts.
	 */
	private class PartAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return partList==null?0:partList.size();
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
			if(convertView==null){
				convertView=LayoutInflater.from(context).inflate(R.layout.part_list_item, null);
			}
			SimpleBean partBean=partList.get(position);
			if(position==partIndex){
				convertView.findViewById(R.id.item_left).setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
				((TextView)convertView.findViewById(R.id.item_name)).setTextColor(context.getResources().getColor(R.color.green));
				((ImageView)convertView.findViewById(R.id.item_right)).setImageResource(R.drawable.jt3);
			}else{
				convertView.findViewById(R.id.item_left).setVisibility(View.INVISIBLE);
				convertView.setBackgroundColor(Color.TRANSPARENT);
				((TextView)convertView.findViewById(R.id.item_name)).setTextColor(context.getResources().getColor(R.color.black_font));
				((ImageView)convertView.findViewById(R.id.item_right)).setImageResource(R.drawable.jt1);
			}
			((TextView)convertView.findViewById(R.id.item_name)).setText(partBean.name);
			return convertView;
		}

	}
	/**
	 * Called once per school tap with the chosen bean, which may be the placeholder at index 0.
	 */
	public interface FilterListener{
		void onComplete(SchoolBean select);
	}
}
