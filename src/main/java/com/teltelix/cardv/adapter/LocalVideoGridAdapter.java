/*
 * Backs a sticky-header grid of local videos with a normal mode and a delete mode. Each cell shows
 * the video's bitmap or a no-picture drawable, plus its begin date, time and size, and headers
 * show one of two titles by section. In delete mode, setItemSelected toggles a video's selected
 * flag and keeps mSelectFiles in step, while initDeleteMode and selectDeleteAll reset or fill both
 * together. Check boxes ask mItemInfo whether to show a check, using the position stored in their
 * tag.
 */
package com.teltelix.cardv.adapter;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.teltelix.cardv.activity.LocalVideoThumbNailActivity;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.LocalVideo;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.Tools;
import com.teltelix.cardv.view.ItemCheckBoxView;
import com.teltelix.cardv.view.MyImageView;
import com.teltelix.cardv.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class LocalVideoGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    /**
     * Values for setMode: NORMAL_MODE hides every check box, and DELETE_MODE shows them and allows
     * selection.
     */
    public static final int NORMAL_MODE = 0;
    public static final int DELETE_MODE = 1;
    private LayoutInflater mInflater;
    private List<LocalVideo> list;
    private Point mPoint = new Point(0, 0);
    private GridView mGridView;
    private int mMode = NORMAL_MODE;
    /**
     * Videos picked for deletion, kept in step with each video's bSelect flag by setSelect,
     * initDeleteMode and selectDeleteAll.
     */
    private LinkedList<LocalVideo> mSelectFiles;
    private LocalVideoThumbNailActivity mContext;

    public LocalVideoGridAdapter(LocalVideoThumbNailActivity context, List<LocalVideo> list, GridView gridView) {
        mContext = context;
        this.list = list;
        mInflater = LayoutInflater.from(context);
        this.mGridView = gridView;
        mSelectFiles = new LinkedList<LocalVideo>();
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

    /**
     * Only stores the mode and does not notify the adapter, so visible cells keep their old check
     * box state until they are next bound.
     */
    public void setMode(int mode) {
        mMode = mode;
    }
    
    @Override
    public View getView(final int mPositon, View convertView, ViewGroup arg2) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.local_videogrid_item, arg2,
                    false);
            if(CarDvApplication.instance.isMachine){
                ImageView imageView = (ImageView) convertView
                        .findViewById(R.id.imggrid_item);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
                        .getLayoutParams();
                params.height = Tools.getGirdItemHeigh();
                imageView.setLayoutParams(params);
            }
            holder.mImageView = (MyImageView) convertView
                    .findViewById(R.id.imggrid_item);
            holder.ivCheckbox = (ItemCheckBoxView) convertView.findViewById(R.id.check_box);
            holder.ivCheckbox.setCheckInfoListener(mItemInfo);
            holder.dataTextView = (TextView) convertView.findViewById(R.id.local_video_date);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.local_video_time);
            holder.sizeTextView = (TextView) convertView.findViewById(R.id.local_video_size);
            // Records the position only at inflation; the check box tag, which is set on each bind
            // in delete mode, carries the current position.
            holder.mPositon = mPositon;
            convertView.setTag(holder);
            holder.mImageView
                    .setOnMeasureListener(new MyImageView.OnMeasureListener() {

                        @Override
                        public void onMeasureSize(int width, int height) {
                            mPoint.set(width, height);
                        }
                    });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        if (mMode == NORMAL_MODE) {
            holder.ivCheckbox.setVisibility(View.INVISIBLE);
        } else {
            holder.ivCheckbox.invalidate();
            holder.ivCheckbox.setVisibility(View.VISIBLE);
            // mItemInfo reads this tag to find the video behind the check box.
            holder.ivCheckbox.setTag(mPositon);
        }

        holder.mImageView.setTag(list.get(mPositon));
        String uri = Const.VIDEO_PATH + list.get(mPositon).getName();
        String displayUri = ImageDownloader.Scheme.FILE.wrap(uri);
       
        LocalVideo video = list.get(mPositon);
        // "yyyy/MM/dd" gives the year with zero-padded month and day, and "HH:mm:ss" gives a
        // 24-hour time; both use the default locale and time zone.
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        Date begainDate = video.getBegainDate();
        // When the begin date is null, the date and time views are cleared, so a recycled cell
        // does not keep the previous video's text.
        if (null != begainDate) {
            String dataString = dataFormat.format(begainDate);
            String timeString = timeFormat.format(begainDate);
            if (null != dataString) {
                holder.dataTextView.setText(dataString);
            }
            if (null != timeString) {
                holder.timeTextView.setText(timeString);
            }
        } else {
            holder.dataTextView.setText("");
            holder.timeTextView.setText("");
        }
        String sizeStr = video.getSize();
        // A null size shows as empty text, so a recycled cell does not keep another video's size.
        if (null == sizeStr) {
            sizeStr = "";
        }
        holder.sizeTextView.setText(sizeStr);
        
        // Without a bitmap, the placeholder is set explicitly for the same reason.
        if ( null != video.getBitmap()) {
            holder.mImageView.setImageBitmap(video.getBitmap());
        }else{
            holder.mImageView.setImageResource(R.drawable.plugin_camera_no_pictures);
        }
        return convertView;
    }

    /**
     * Selection counts only in delete mode; in normal mode every item reads as unselected,
     * whatever its flag.
     */
    private boolean isSelected(LocalVideo item) {
        if (mMode == DELETE_MODE) {
            return item.isbSelect();
        }
        return false;
    }

    /**
     * Acts only when the requested state differs from isSelected. Outside delete mode the flag and
     * list are left alone, but the adapter and the activity's bucket list view still refresh.
     */
    private void setSelect(LocalVideo item, boolean select) {
        if (select != isSelected(item)) {
            if (mMode == DELETE_MODE) {
                item.setbSelect(select);
                if (select) {
                    mSelectFiles.add(item);
                } else {
                    mSelectFiles.remove(item);
                }

            }
            this.notifyDataSetChanged();
            mContext.getBucketListView().postInvalidate();;
        }
    }
   
    /**
     * Toggles the item at position; for example, an unselected item becomes selected and joins
     * mSelectFiles. Outside delete mode the call is ignored.
     */
    public void setItemSelected(int position) {
        if (mMode == DELETE_MODE) {
            final LocalVideo item = (LocalVideo) getItem(position);
            setSelect(item, !isSelected(item));
        }
    }

    private static class ViewHolder {
        MyImageView mImageView;
        ItemCheckBoxView ivCheckbox;
        TextView dataTextView;
        TextView timeTextView;
        TextView sizeTextView;
        int mPositon;
    }

    public static class HeaderViewHolder {
        public TextView mTextView;
    }

    /**
     * In delete mode, isVisible is true only for a box whose tagged position is in range and whose
     * video is selected; isChecked always returns true.
     */
    public ItemCheckBoxView.CheckInfoListener mItemInfo = new ItemCheckBoxView.CheckInfoListener() {

        @Override
        public boolean isVisible(ItemCheckBoxView item) {
            if (mMode != NORMAL_MODE) {
                Integer tag = (Integer) item.getTag();
                // A null tag, meaning the box was never bound in delete mode, or a position past
                // the list's end reads as not visible.
                if (tag != null && tag < getCount()) {
                    LocalVideo object = (LocalVideo) getItem(tag);
                    return isSelected(object);
                }
            }
            return false;
        }

        @Override
        public boolean isChecked(ItemCheckBoxView item) {
            return true;
        }

    };

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.grid_header, parent, false);
            holder.mTextView = (TextView) convertView
                    .findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        int section = list.get(position).getSection();
        // Section 1 shows R.string.local_video; any other section value shows R.string.clip_title.
        int   resouceId = section == 1 ? R.string.local_video
                : R.string.clip_title;
        holder.mTextView.setText(resouceId);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return list.get(position).getSection();
    }

    /**
     * Replaces the stored element that equals localVideo at the same index, so its grid position
     * is kept, then rebinds the visible cells. Nothing happens when no element matches.
     */
    public synchronized void update(LocalVideo localVideo) {
        int indexOf = list.indexOf(localVideo);
        if (indexOf != -1) {
            list.remove(indexOf);
            list.add(indexOf, localVideo);

            notifyDataSetChanged();
            mContext.getBucketListView().invalidateViews();
        }
    }

    /**
     * Compares counts only: 5 selected out of 5 videos gives true, and an empty list with nothing
     * selected also gives true.
     */
    public boolean isSelectAll() {
        return mSelectFiles.size() == list.size();
    }

    /**
     * Clears the list and every flag without notifying the adapter.
     */
    public void initDeleteMode() {
        mSelectFiles.clear();
        for (ListIterator<LocalVideo> iterator = list.listIterator(); iterator.hasNext();) {
            LocalVideo video = iterator.next();
            video.setbSelect(false);
        }
    }

    /**
     * With true, every video is flagged and added in list order; with false, all flags and the
     * list are cleared. The grid refreshes afterwards in both cases.
     */
    public void selectDeleteAll(boolean isChecked) {
        mSelectFiles.clear();
        for (ListIterator<LocalVideo> iterator = list.listIterator(); iterator.hasNext();) {
            LocalVideo video = iterator.next();
            video.setbSelect(isChecked);
            if (isChecked) {
                mSelectFiles.add(video);
            }
        }
        
        notifyDataSetChanged();
        mContext.getBucketListView().postInvalidate();
    }

    /**
     * Returns the live list, so later selection changes show through it.
     */
    public LinkedList<LocalVideo> getDeleteFileList() {
        return mSelectFiles;
    }

}
