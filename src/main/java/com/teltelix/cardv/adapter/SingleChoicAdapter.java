/*
 * Backs a single-choice list where each row shows an item's text and a check box, checked only for
 * the row at mSelectItem. The selection changes through onItemClick, when this adapter is set as
 * the list's item click listener, or through a tap on a row's check box. Both paths report the new
 * index to the one callback registered with addSelectItemCallBack. init always appends the three
 * msg labels to mObjects. In the second constructor a non-null list then replaces them, and a null
 * list leaves the three labels as the data.
 */
package com.teltelix.cardv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalrovia.sportdv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * SingleChoicAdapter，用来自定义单选列表的ListView的Adapter
 * 
 *
 * @param <T>
 */
public class SingleChoicAdapter<T> extends BaseAdapter implements AdapterView.OnItemClickListener{

	/**
	 * The first constructor assigns a new empty list again before init fills it.
	 */
	private List<T> mObjects = new ArrayList<T>();//用来保存填充数据的列表集合，集合类型也是支持泛型的
	private int mCheckBoxResourceID;//用来保存CheckBox的drawable资源
	private LayoutInflater mInflater;//ListView的Layout Inflater
	private Context mContext;/**上下文*/
	/**
	 * Without an explicit value this stays at the int default 0. For example, passing selectItem
	 * -1 leaves the first row checked.
	 */
	private int mSelectItem;/**选中的那一项*/
	private UpdateSelectItemCallBack selectItemBack = null;/**选中项改变时的回调*/
	/**
	 * Cast to T in init without any check, so these labels only display as intended when T is
	 * String or CharSequence.
	 */
	private String[] msg = {"全高清1080p)","高清(720p)","标清(480p)"};

	public SingleChoicAdapter(Context context,int checkBoxResourceId){
		mObjects = new ArrayList<T>();
		mSelectItem = 0;
		init(context,checkBoxResourceId);
	}
	
	public SingleChoicAdapter(Context context,List<T> objects,
			 int checkBoxResourceId,int selectItem) {
		//赋初始值
		init(context,checkBoxResourceId);
		
		//根据指定的数据加载ListView
		if(objects!=null){
			// The supplied list is used as is, so the caller's changes show up after
			// notifyDataSetChanged, and the three labels init added are dropped.
			mObjects = objects;
		}
		//若指定了选中的条目，则设定值
		if(selectItem!=-1){
			mSelectItem = selectItem;
		}
	}
	/**
	 * 赋初始值
	 * @param context
	 * @param checkBoxResourceId
	 */
	private void init(Context context,int checkBoxResourceId){
		mContext = context;
		// The inflater comes from the context passed in, so row views pick up that context's
		// theme.
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCheckBoxResourceID = checkBoxResourceId;
		// Runs on every construction, so the labels come before any other item only in the first
		// constructor's list.
		for(int i = 0;i < msg.length; i++ ){
			mObjects.add((T) msg[i]);
		}
	}
	
	/**
	 * 获得当前被选中的项的ID
	 * @return
	 */
	public int getSelectItem(){
		return mSelectItem;
	}
	public int getmSelectItem() {
		return mSelectItem;
	}

	public void setmSelectItem(int mSelectItem) {
		this.mSelectItem = mSelectItem;
	}
	
	public void clear() {
        mObjects.clear();
        // This also removes the three built-in labels, leaving getCount at 0 until items are added
        // again.
        notifyDataSetChanged();
    }
	
	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public int getPosition(T object) {
        // indexOf matches with equals: a duplicate resolves to its first index, and a missing item
        // gives -1.
        return mObjects.indexOf(object);
    }
	/**
	 * ViewHolder用来封装列表中的每个条目View对象，在为每个列表条目赋值的时候更加方便
	 *
	 */
	public static class ViewHolder{
		public TextView mTextView;
		public CheckBox mCheckBox;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder mHolder = null;
		if(view == null){
			// A null root means layout params from the item layout's root are not applied to the
			// row.
			view = mInflater.inflate(R.layout.single_choice_list_item_layout, null);
			mHolder = new ViewHolder();
			mHolder.mTextView = (TextView)view.findViewById(R.id.textView);
			mHolder.mCheckBox = (CheckBox)view.findViewById(R.id.checkBox);
			// The listener reads the position the row shows now from the check box's tag. Unlike
			// onItemClick, it notifies even when that item is already selected.
			mHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSelectItem = (Integer) v.getTag();
	                updateSelectItem();
				}
			});
			view.setTag(mHolder);
			//若指定了CheckBox的资源，则为CheckBox指定Drawable
			if(mCheckBoxResourceID!=0){
				mHolder.mCheckBox.setButtonDrawable(mCheckBoxResourceID);
			}
		}else{
			mHolder = (ViewHolder)view.getTag();
		}
		//选中某一条目，则其对应的CheckBox设为选中状态
		mHolder.mCheckBox.setChecked(mSelectItem == position);
		// The position must be written on every bind because rows are recycled. Without it, a tap
		// would report the position the view showed when it was first created.
		mHolder.mCheckBox.setTag(position);
		T value = getItem(position);
		
		// CharSequence values are set directly so any styling spans survive; a null item would
		// throw at toString.
		if(value instanceof CharSequence){
			mHolder.mTextView.setText((CharSequence)value);
		}else{
			mHolder.mTextView.setText(value.toString());
		}
		return view;
	}
	
	/**
	 * 设置每个条目的单击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the row that is already selected does nothing and fires no callback.
		if(position!=mSelectItem){
			mSelectItem = position;
			updateSelectItem();
		}
	}
	
	/**
	 * 更新选中的条目
	 */
	private void updateSelectItem(){
		if(selectItemBack!=null){
			selectItemBack.updateSelectItem(mSelectItem);
		}
	}
	
	/**
	 * 定义更新当前选中项的接口
	 */
	public interface UpdateSelectItemCallBack{
		public void updateSelectItem(int selectItemId);
	}
	
	public void addSelectItemCallBack(UpdateSelectItemCallBack back){
		// Only one callback is kept, so a second call replaces the first, and passing null stops
		// notifications.
		selectItemBack = back;
	}
}
