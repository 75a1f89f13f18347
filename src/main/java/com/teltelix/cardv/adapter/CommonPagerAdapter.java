/*
 * Shows a fixed list of prebuilt views as ViewPager pages, using each view itself as the page key:
 * a page's view is added to the container when instantiated and removed again when destroyed.
 */
package com.teltelix.cardv.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CommonPagerAdapter extends PagerAdapter {

	private List<View> views;  

	public CommonPagerAdapter(List<View> views) {  
		this.views = views;  
	}

	@Override
	public int getCount() {
		// A null list gives zero pages.
		return views == null ? 0 : views.size();
	}

	// 页面对应的 key 就是页面本身的 View
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	// 初始化某一页 ，最重要的要去哟添加，不然是不显示的
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		container.addView(v);
		return v;
	}

	// 删除某一页
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}
}
