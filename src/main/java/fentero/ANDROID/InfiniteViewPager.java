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
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int position) {
        // Offset the current item to ensure there is space to scroll
        super.setCurrentItem((getAdapter() instanceof InfinitePagerAdapter
                ? ((InfinitePagerAdapter) getAdapter()).getRealCount() * 100 : 0)
                + position % getAdapter().getCount());
    }

}
