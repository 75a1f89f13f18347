package com.teltelix.cardv.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter whose items fall into groups: consecutive items with the same header id share one
 * header, shown above the group in a StickyGridHeadersGridView.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

	/**
	 * The header of the group that starts at the item at position.
	 */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * The group of the item at position; consecutive equal ids form one group.
	 */
	long getHeaderId(int position);
}
