/*
 * Draws an ImageView whose drawable state is set to checked or unchecked at each draw. The
 * attached CheckInfoListener is asked about visibility and checked state, so those answers can
 * change without new calls on the view.
 */
package com.teltelix.cardv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ItemCheckBoxView extends ImageView {
    /**
     * 提供可见与选中状态的接口
     **/
    public interface CheckInfoListener {
        /**
         * 是否可见
         **/
        public boolean isVisible(ItemCheckBoxView view);

        /**
         * 是否选中
         **/
        public boolean isChecked(ItemCheckBoxView view);

    }

    /**
     * Queried on every onDraw; after its answers change, the view must be invalidated to show
     * them.
     */
    private CheckInfoListener mCheckInfoListener;

    public void setCheckInfoListener(CheckInfoListener mCheckInfoListener) {
        this.mCheckInfoListener = mCheckInfoListener;
    }

    public ItemCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemCheckBoxView(Context context) {
        super(context);
    }

    public ItemCheckBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With a listener, nothing is drawn while isVisible is false. Without one, the view draws
        // as a plain ImageView.
        if (mCheckInfoListener != null) {
            if (mCheckInfoListener.isVisible(this)) {
                if (mCheckInfoListener.isChecked(this)) {
                    // A visible view needs a drawable here, or getDrawable returns null and
                    // setState fails.
                    this.getDrawable().setState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled});
                } else {
                    this.getDrawable().setState(new int[]{android.R.attr.state_empty, android.R.attr.state_enabled});
                }
                super.onDraw(canvas);
            }
        } else {
            super.onDraw(canvas);
        }
    }


}
