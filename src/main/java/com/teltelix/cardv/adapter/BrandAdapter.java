/*
 * Feeds a list of BrandItem rows to a list view, choosing one of five layouts by each item's row
 * type: title, big-brand grid, separator, letter, and small brand row with or without a separator
 * line. Pictures and cell ids are looked up by reflection on the generated R classes, so a picture
 * shows only when a drawable with the built name, such as "small" plus the row index, exists.
 * Clicks on a big-grid cell pass that cell's brand text to the public callBack. Only small rows
 * are enabled for the list's own item clicks.
 */
package com.teltelix.cardv.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.activity.SelectBrandActivity;
import com.teltelix.cardv.entity.BrandItem;
import com.teltelix.cardv.utils.Tools;

import java.lang.reflect.Field;
import java.util.List;

public class BrandAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<BrandItem> myList;
	private SelectBrandActivity activity;
	/**
	 * Assigned by the owner after construction; while it is null, big-grid cell clicks do nothing.
	 */
	public SelectBrandActivity.BigBrandItemClickCallBack callBack;
	public BrandAdapter(SelectBrandActivity activity,List<BrandItem> list){
		this.myList = list;
		this.activity = activity;
        mInflater = LayoutInflater.from(activity);
	}
	@Override
	public int getCount() {
		return myList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return myList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public boolean isEnabled(int position) {
	    BrandItem item = (BrandItem) getItem(position);
	    if(item.getRowType() != BrandItem.smallType &&
	    		item.getRowType() != BrandItem.smallAndSeparateType){
	    	return false;
	    }
	    return super.isEnabled(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each branch inflates a new view for its row type; a row type that matches no branch
		// returns convertView unchanged, which may be null.
		View view = convertView;
		BrandItem item = (BrandItem) getItem(position);
		if(item.getRowType() == BrandItem.titleRowType){
	        view = mInflater.inflate(R.layout.brand_title, parent, false);
			TextView title = (TextView)view.findViewById(R.id.brand_title);
			title.setText(item.titleString);
		}else if(item.getRowType() == BrandItem.bigBrandType){
			view = mInflater.inflate(R.layout.brand_big_grid, parent, false);
			// The big grid's row index is its position minus one: for example, a big grid at
			// position 1 gets index 0 and so the drawables big1 to big4.
			addImageAndText(view, item,position - 1);
		}else if(item.getRowType() == BrandItem.separateType){
			view = mInflater.inflate(R.layout.brand_separate_view, parent, false);
		}else if(item.getRowType() == BrandItem.letterType){
			view = mInflater.inflate(R.layout.brand_letter_view, parent, false);
			TextView title = (TextView)view.findViewById(R.id.brand_letter);
			title.setText(item.titleString);
		}else if(item.getRowType() == BrandItem.smallType || item.getRowType() == BrandItem.smallAndSeparateType ){
			view = mInflater.inflate(R.layout.brand_small_view, parent, false);
			ImageView imageView = (ImageView)view.findViewById(R.id.brand_small_imageview);

			// Builds the drawable name from rowIndex, for example 7 gives "small7"; if no such
			// field exists the exception is swallowed and the image keeps its layout default.
			try {
				int res = item.rowIndex;
				Field field = R.drawable.class.getField("small" + res);
				int smallPicId = field.getInt(new R.drawable());
				imageView.setImageResource(smallPicId);
			} catch (Exception e) {
			}
			
			TextView title = (TextView)view.findViewById(R.id.brand_small_textview);
			title.setText(item.titleString);
			
			if(item.getRowType() == BrandItem.smallType){
				//由于品牌不需要分隔出现，将其隐藏
				view.findViewById(R.id.brand_seperate_row).setVisibility(View.GONE);
			}
		}
		return view;
	}
	
	/**
	 * Fills one big-grid row. Cell i uses suffix i + 1 for its image, text and column ids, and
	 * drawable number rowIndex * 4 + i + 1, assuming four cells per row; with rowIndex 2 and three
	 * strIds, the cells show big9, big10 and big11. A failure in one cell is logged and the
	 * remaining cells are still filled.
	 */
	private void addImageAndText(View parent,BrandItem item,int rowIndex){
		int[] strIds = item.strIds;
		for(int i = 0;i < strIds.length;i++){
			int position = i + 1;
			try {
				Field imageField = R.id.class.getField("brand_big_image" + position);
				int imageResID = imageField.getInt(new R.id());
				Field textField = R.id.class.getField("brand_bit_text" + position);
				int textResID = textField.getInt(new R.id());
				Field layoutField = R.id.class.getField("brand_grid_col" + position);
				int layoutResID = layoutField.getInt(new R.id());
				
				Field picField = R.drawable.class.getField("big" + (rowIndex * 4 + i + 1));
				int picResID = picField.getInt(new R.drawable());
				String text = activity.getResources().getString(strIds[i]);
				
				LinearLayout layout = (LinearLayout)parent.findViewById(layoutResID);
				// The tag carries the brand text, so the click listener reads it from the clicked
				// view rather than from the loop.
				layout.setTag(text);
				layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(callBack != null){
							callBack.itemClick((String)v.getTag());
						}
					}
				});
				android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout
						.getLayoutParams();
				// Each cell is a quarter of the screen width; for example, a 1080 px screen gives
				// 270 px per cell.
				params.width = Tools.getScreenWidth() / 4;
				layout.setLayoutParams(params);
				
				ImageView imageView = (ImageView)parent.findViewById(imageResID);
				imageView.setImageResource(picResID);
				
				TextView textView = (TextView)parent.findViewById(textResID);
				textView.setText(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
