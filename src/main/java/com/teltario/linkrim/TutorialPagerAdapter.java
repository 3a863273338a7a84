/*
 * Pager adapter that shows a fixed list of ready-made views, using each view itself as its page
 * key.
 */
package com.teltario.linkrim;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

class TutorialPagerAdapter extends PagerAdapter {

    final TutorialActivity activity;

    private List<View> pages;

    public TutorialPagerAdapter(final TutorialActivity activity, List<View> list){
        this.activity = activity;
        this.pages = list;
    }

    /**
     * Detaches from the activity's pager before emptying the list, so the pager stops asking this
     * adapter for pages.
     */
    public void destroy() {
        activity.viewPager.setAdapter(null);
        pages.removeAll(pages);
    }

    @Override
    public void destroyItem(ViewGroup viewgroup, int position, Object obj) {
        viewgroup.removeView(pages.get(position));
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object obj) {
        // Views no longer in the list report POSITION_NONE, so the pager removes them on its next
        // update.
        int index = pages.indexOf(obj);
        if (index == -1) {
            return POSITION_NONE;
        }
        else {
            return index;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup viewgroup, int position) {
        viewgroup.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

}
