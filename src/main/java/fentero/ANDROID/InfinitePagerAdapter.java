/*
 * Each position the pager asks for is folded onto the wrapped adapter by modulo. shownAt records
 * the position that last created each page object, so removing an older position leaves alone a
 * page that a newer position reuses. Every other PagerAdapter call goes straight to the wrapped
 * adapter.
 */
package fentero.ANDROID;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;

/**
 * Wraps a PagerAdapter so that its pages repeat without end: the pager sees a very large count and
 * every position maps to position % getRealCount() of the wrapped adapter. InfiniteViewPager starts
 * at getRealCount() * 100, which leaves room to scroll left as well.
 */
public class InfinitePagerAdapter extends PagerAdapter {
	private PagerAdapter adapter;
	/** the position each page object was last made for */
	private java.util.HashMap shownAt = new java.util.HashMap();

	public InfinitePagerAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Never 0, even while the wrapped adapter has no pages, since InfiniteViewPager divides by it.
	 */
	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	public int getRealCount() {
		return adapter.getCount();
	}

	/**
	 * Null, and nothing is added, while the wrapped adapter has no pages.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		int realCount = getRealCount();
		// With 3 real pages, position 301 asks the wrapped adapter for page 1 (301 % 3).
		Object page = realCount == 0 ? null : adapter.instantiateItem(container, position % realCount);
		if (page != null)
			shownAt.put(page, Integer.valueOf(position));
		return page;
	}

	/**
	 * A page object that has since been made again for another position stays: the same page
	 * serves every position that maps to it.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		int realCount = getRealCount();
		// Take 3 real pages and a page made for position 300 and then for 303, so it is recorded
		// at 303. destroyItem for 300 keeps the page, and only destroyItem for 303 forgets it and
		// passes position 0 to the wrapped adapter.
		if (object != null && realCount > 0 && Integer.valueOf(position).equals(shownAt.get(object))) {
			shownAt.remove(object);
			adapter.destroyItem(container, position % realCount, object);
		}
	}

	@Override
	public void startUpdate(View container) {
		adapter.startUpdate(container);
	}

	@Override
	public void finishUpdate(View container) {
		adapter.finishUpdate(container);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return adapter.isViewFromObject(view, object);
	}

	@Override
	public int getItemPosition(Object object) {
		return adapter.getItemPosition(object);
	}

	@Override
	public Parcelable saveState() {
		return adapter.saveState();
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		adapter.restoreState(state, loader);
	}
}
