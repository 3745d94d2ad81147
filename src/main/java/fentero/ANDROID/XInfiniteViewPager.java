/*
 * A ViewPager whose pages come from the views Vector, through ViewPagerAdapter wrapped in an
 * InfinitePagerAdapter. currentIndex is moved by showNext and showPrevious. MyPageChangeListener
 * also sets it on each selection, folding the position into range with a modulo of the real page
 * count. Because getItemPosition returns POSITION_NONE, refresh rebuilds every page after the
 * views change. sendEvent's "gotoPage" jumps straight to a position.
 */
package fentero.ANDROID;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import java.util.Hashtable;
import java.util.Vector;

public class XInfiniteViewPager extends InfiniteViewPager implements XEventReceiver
{
	/**
	 * Pages in display order, taken as passed by the table constructor. The AttributeSet
	 * constructor leaves it null, so it must be set before the adapter is queried.
	 */
	Vector views = null;
	
	


	/**
	 * Counts the real pages from the inner adapter, not the count of the wrapping adapter.
	 */
	public int getCount()
	{
		return adapter.getCount();
	}

	public void refresh()
	{
		 getAdapter().notifyDataSetChanged();
	}

	class ViewPagerAdapter extends PagerAdapter
	{
		private XInfiniteViewPager pager;
		private ViewPagerAdapter()
		{
		     pager = XInfiniteViewPager.this;
		}
        public int getItemPosition(Object object) 
        {
            // POSITION_NONE marks every page as stale on notifyDataSetChanged, so all of them are
            // recreated.
            return POSITION_NONE;
        }
		@Override
		public int getCount()
		{
		  return pager.views.size();
		}
		
		@Override
		public void finishUpdate(View container)
		{

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{

		}

		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
		}

		@Override
		public Object instantiateItem(View view, int position)
		{

			View v1 = (View) pager.views.get(position);
			
			// a page view can only have one parent
			if(v1.getParent()!=null)
				((ViewGroup)v1.getParent()).removeView(v1);
			((ViewPager) view).addView(v1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			
			return v1;
		}

		/**
		 * object is the page returned by instantiateItem and is cast to XAbsLayout, so every page
		 * must be one.
		 */
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView((XAbsLayout) object);
		}


		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself as its key, so identity is the whole
			// test.
			if (view == object)
			{
				return true;
			}
			return false;
		}

	}
	private ViewPagerAdapter adapter;
	/**
	 * Starts at -1, so the first showNext selects page 0. With 3 pages it moves 0, 1, 2 and then
	 * stops. Every page selection, also by a swipe or gotoPage, updates it.
	 */
	private int currentIndex = -1;

	public void setInAnimation(Animation anim)
	{

	}

	public void setOutAnimation(Animation anim)
	{

	}
	
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		super.addView(child, index, params);
	}
	
	public void showNext()
	{
		MANAGER.log("SHOWNEXT "+currentIndex+":"+getCount());
		if(currentIndex<getCount()-1)
		{
			setCurrentItem(++currentIndex);
		}
		// refresh runs even when the index is already on the last page.
		refresh();
	}

	public void showPrevious()
	{
		if(currentIndex>0)
		{
			setCurrentItem(--currentIndex);
		}
	}

	public XInfiniteViewPager(Context context) throws Exception
	{
		super(context);

		views = new Vector();
		adapter = new ViewPagerAdapter();
		setAdapter(new InfinitePagerAdapter(adapter));

		setOnPageChangeListener(new MyPageChangeListener());

	}
	public void gotoPage(Object[] objs)
	{
	}
	public XInfiniteViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		adapter = new ViewPagerAdapter();
		setAdapter(new InfinitePagerAdapter(adapter));
		setOnPageChangeListener(new MyPageChangeListener());
	}

	public XInfiniteViewPager(Context context, Vector views, Hashtable t,
			Hashtable data,
			PROTO parent) throws Exception
	{
		super(context);
		this.views = views;
		boolean repeat = MANAGER.getBool(t, "repeat", true);
		MANAGER.getDictArray(t, "views");
		int pos[] = MANAGER.getIntArray(t, "pos");
		if(pos==null)
			pos = new int[]{0,0,-1,-1};
		
		adapter = new ViewPagerAdapter();
		setAdapter(new InfinitePagerAdapter(adapter));
		setOnPageChangeListener(new MyPageChangeListener());
	}

	class MyPageChangeListener extends SimpleOnPageChangeListener
	{
		@Override
		public void onPageSelected(int position)
		{
			// Example: position 7 with 3 pages gives index 1.
			currentIndex = position % getCount();
			MANAGER.log("SELECTED:"+position);
		}

	}
	/**
	 * "value" is parsed with Integer.parseInt, so a non-numeric string throws
	 * NumberFormatException out of sendEvent. smoothScroll defaults to true, and the parsed number
	 * goes to setCurrentItem unchanged.
	 */
	@Override
	public boolean sendEvent(Hashtable data) throws Exception
	{
		String cmd = (String)data.get("command");
		if(cmd!=null)
		{
			if(cmd.equals("gotoPage"))
			{
				String pos = (String)data.get("value");
				boolean animated = MANAGER.getBool(data, "smoothScroll", true);
				if(pos!=null)
				{
					int p = Integer.parseInt(pos);
					setCurrentItem(p,animated);
				}
			}
		}
		return false;
	}
}
