/*
 * A ViewPager that, when its adapter is an InfinitePagerAdapter, maps every page index into a band
 * far from zero. This lets the user swipe about a hundred cycles of the real pages in either
 * direction. Both setCurrentItem overloads, and setAdapter through them, route the index through
 * offset.
 */
package fentero.ANDROID;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Starts on the first real page, which offset moves into the middle band.
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int position) {
        super.setCurrentItem(offset(position));
    }

    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        super.setCurrentItem(offset(position), smoothScroll);
    }

    // Offset the current item to ensure there is space to scroll
    private int offset(int position) {
        int realCount = getAdapter() instanceof InfinitePagerAdapter ? ((InfinitePagerAdapter) getAdapter()).getRealCount() : 0;
        // Example: with 5 real pages, position 7 becomes 500 + 2 = 502, and position -1 gives -1 %
        // 5 = -1, so 499. Any other adapter, or one with no real pages, leaves the position
        // unchanged.
        return realCount > 0 ? realCount * 100 + position % realCount : position;
    }

}
