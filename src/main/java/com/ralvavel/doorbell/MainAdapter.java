/*
 * Lists tone choices for one tone type with a radio mark on the chosen row. Row 0 is the built-in
 * tone of that type, row 1 follows the system, and row n + 2 is cursor row n of the
 * RingtoneManager list. Callers change the mark by editing the public map and refreshing.
 */
package com.ralvavel.doorbell;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.call.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tone list of one tone type: row 0 the built-in tone, row 1 "follow system", then the
 * system's ringtones (type 0) or notification sounds (other types) in RingtoneManager order.
 * The row whose map entry is true shows a checked radio.
 */
public class MainAdapter extends BaseAdapter {
	/**
	 * Indexed by tone type, so valid types are 0 to 3.
	 */
	private static final int[] BUILT_IN = { R.string.text_tone_def1, R.string.text_tone_def2,
			R.string.text_tone_def3, R.string.text_tone_def4 };

	private final LayoutInflater mInflater;
	private final List<String> mTitles = new ArrayList<String>();
	public Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();

	public MainAdapter(Context context, int checkedPosition, int type) {
		mInflater = LayoutInflater.from(context);
		// A type outside 0 to 3 throws ArrayIndexOutOfBoundsException here.
		mTitles.add(context.getString(BUILT_IN[type]));
		mTitles.add(context.getString(R.string.text_follow_system));
		RingtoneManager rm = new RingtoneManager(context);
		// Type 0 lists ringtones; every other type lists notification sounds.
		rm.setType(type == 0 ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
		Cursor cursor = rm.getCursor();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mTitles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
			}
			// Titles are copied out first, so the cursor can be closed at once.
			cursor.close();
		}
		// Only the checked position is marked. For example, checkedPosition 1 marks follow system.
		map.put(checkedPosition, true);
	}

	@Override
	public int getCount() {
		return mTitles.size();
	}

	@Override
	public Object getItem(int position) {
		return mTitles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder1 holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ring_pick_item, parent, false);
			// The holder caches the row's two views on the reused view, so later binds skip
			// findViewById.
			holder = new ViewHolder1(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder1) convertView.getTag();
		}
		holder.name.setText(mTitles.get(position));
		Boolean checked = map.get(position);
		// A position missing from the map, or mapped to false, shows the off radio.
		holder.status.setImageResource(checked != null && checked ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
		return convertView;
	}

	public static class ViewHolder1 {
		public TextView name;
		public ImageView status;

		public ViewHolder1(View view) {
			name = (TextView) view.findViewById(R.id.text_ring_name);
			status = (ImageView) view.findViewById(R.id.img_ring_status);
		}
	}
}
