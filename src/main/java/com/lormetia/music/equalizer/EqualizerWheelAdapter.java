/*
 * Feeds equalizer presets to the wheel menu as image views. The wheel always gets fifteen slots,
 * and positions past the end of the list produce invisible views.
 */
package com.lormetia.music.equalizer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lormetia.music.R;
import com.lormetia.music.model.EqualizerPreset;
import com.lormetia.music.view.WheelLayout;

import java.util.List;

public class EqualizerWheelAdapter extends WheelLayout.WheelAdapter{

	private List<EqualizerPreset> items;

	private LayoutInflater inflater;
	
	public EqualizerWheelAdapter(Context context, List<EqualizerPreset> items){
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return 15;
	}

	@Override
	public View getView(View convertView, int position) {
		EqualizerPreset item = getItem(position);
		// Inflates a new view for every position instead of reusing convertView.
		View view = inflater.inflate(R.layout.wheel_image_item, null, false);
		ImageView imageView = view.findViewById(R.id.wheel_menu_item_iv);
		if (item == null) {
			imageView.setVisibility(View.INVISIBLE);
			view.setVisibility(View.INVISIBLE);
		}else {
			// The preset's sortOrder is used as the drawable resource id.
			imageView.setImageResource(item.sortOrder);
		}
		
		return view;
	}
	
	/**
	 * Returns null for positions outside the list, including negative ones.
	 */
	public EqualizerPreset getItem(int position){
		if (position<items.size() && position>=0) {
			return items.get(position);
		}
		return null;
	}
}
