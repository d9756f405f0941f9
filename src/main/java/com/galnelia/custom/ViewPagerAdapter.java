/*
 * Pager adapter over a fixed list of views. Each view is both the page and its key object, so
 * isViewFromObject is an identity check.
 */
package com.galnelia.custom;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
	public List<View> pages = null;
		
	public ViewPagerAdapter(List<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount () {
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container,  int position) {
		// The page is inserted at index 0 of the container and then returned itself as the key.
		container.addView(pages.get(position),0);
		return pages.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container,  int position,  Object object) {
		container.removeView(pages.get(position));
	}

	@Override
	public boolean isViewFromObject(View view,  Object object) {
		return view == object;
	}
}
