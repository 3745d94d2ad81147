/*
 * Shows pages either from a ready list of views or from per-page data dictionaries, each of which
 * the proto turns into an XFORM controller. The inner adapter takes its page count from viewDatas
 * when present, else from viewList, and builds each page on demand. The inner page-change listener
 * stores the selected position in currentPage and runs an "onSelected" action for that page, with
 * "{$sequence}" replaced by the position. The outer methods, adapter and listener share viewDatas,
 * views, controllers and currentPage. Touch interception takes over a gesture once the finger has
 * moved far enough, and sendEvent handles a "gotoPage" command.
 */
package fentero.ANDROID;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

public class XViewPager extends ViewPager implements XEventReceiver {
    PROTO proto;
    Context context;
    Hashtable pageConfig = null;
    /**
     * Per-page data dictionaries; when non-null they decide the page count and every page is built
     * as a controller from them.
     */
    Object[] viewDatas = null;
    /**
     * Same length as viewDatas and indexed by page position; filled by instantiateItem, and left
     * null when there is no viewDatas.
     */
    Object[] controllers = null;
    /**
     * Layout plist name used for any page whose data has no "plist" entry.
     */
    String contentTemplate = null;
    /**
     * Per-page dictionaries read only for "onSelected" actions, and only when viewDatas is null.
     */
    Hashtable[] views = null;
    /**
     * Views shown as pages, unchanged, when viewDatas is null.
     */
    Vector viewList = null;
    private ViewPagerAdapter pagerAdapter;
    /**
     * The selected page: showNext and showPrevious move from it, and every page selection, also
     * by a swipe or gotoPage, updates it.
     */
    private int currentPage = -1;

    public void setInAnimation( Animation ani) {

    }

    public void setOutAnimation( Animation ani) {

    }

    @Override
    public void addView( View view, int index, ViewGroup.LayoutParams params ) {
        super.addView( view, index, params );
    }

    public int getCount() {

        return pagerAdapter.getCount();
    }

    /**
     * currentPage is raised before setCurrentItem, so it is already correct before the listener
     * fires; with 3 pages, 1 goes to 2 and 2 stays. From the initial -1 the first call selects
     * page 0.
     */
    public void showNext() {
        MANAGER.log( "SHOWNEXT " + currentPage + ":" + getCount() );
        if ( currentPage < getCount() - 1 ) {
            this.setCurrentItem( ++currentPage );
        }
        // Runs even when no move happened, so every call rebuilds the pages.
        refresh();

    }

    /**
     * Because getItemPosition answers POSITION_NONE, this makes the pager destroy and
     * re-instantiate its pages; data pages get new controllers.
     */
    public void refresh() {
        getAdapter().notifyDataSetChanged();
    }

    public void gotoPage( Object entity[] ) {

    }

    public void showPrevious() {
        // Stops at page 0 and does nothing while currentPage is still -1; unlike showNext it does
        // not refresh.
        if ( currentPage > 0 )
            this.setCurrentItem( --currentPage );
    }

    public XViewPager( Context context, Vector viewList, Hashtable pageConfig, Hashtable extras,
        PROTO proto ) throws Exception {
        super( context );
        this.viewList = viewList;
        this.context = context;
        this.pageConfig = pageConfig;
        this.proto = proto;
        MANAGER.getBool( pageConfig, "repeat", true );
        views = MANAGER.getDictArray( pageConfig, "views" );
        viewDatas = MANAGER.getDictArray( pageConfig, "viewDatas" );
        // Sized to match the page data so instantiateItem can store each controller at its page
        // position.
        if ( viewDatas != null ) {
            controllers = new Object[ viewDatas.length ];
        }
        contentTemplate = (String) pageConfig.get( "contentTemplate" );
        int pos[] = MANAGER.getIntArray( pageConfig, "pos" );
        if ( pos == null ) {
            pos = new int[ 4 ];
            pos[ 0 ] = 0;
            pos[ 1 ] = 0;
            pos[ 2 ] = -1;
            pos[ 3 ] = -1;
        }

        // Created after viewDatas and viewList are set, because the adapter's getCount reads them.
        pagerAdapter = new ViewPagerAdapter();
        this.setAdapter( pagerAdapter );
        this.setOnPageChangeListener( new MyPageChangeListener() );
    }

    public XViewPager( Context context, AttributeSet attrs ) {
        super( context, attrs );
        // These constructors leave viewDatas and proto null, so pages come only from viewList,
        // which starts empty.
        viewList = new Vector();
        this.context = context;
        pagerAdapter = new ViewPagerAdapter();
        this.setAdapter( pagerAdapter );
        this.setOnPageChangeListener( new MyPageChangeListener() );
    }

    public XViewPager( Context context ) throws Exception {
        super( context );
        viewList = new Vector();
        this.context = context;
        pagerAdapter = new ViewPagerAdapter();
        this.setAdapter( pagerAdapter );
        this.setOnPageChangeListener( new MyPageChangeListener() );
    }

    class MyPageChangeListener extends SimpleOnPageChangeListener {
        private XViewPager pager;

        private MyPageChangeListener() {
            pager = XViewPager.this;
        }

        /**
         * With page data, the page's own "onSelected" wins over the one in pageConfig; with only
         * views the same lookup is done, but without the controller callback at the end.
         */
        public void onPageSelected( int position ) {
            pager.currentPage = position;
            if ( pager.viewDatas != null ) {
                Hashtable pageData = (Hashtable) ( pager.viewDatas[ position ] );
                if ( pageData != null ) {
                    Hashtable onSelected = (Hashtable) pageData.get( "onSelected" );
                    if ( onSelected == null ) // try global action
                    {
                        onSelected = (Hashtable) pager.pageConfig.get( "onSelected" );
                    }
                    MANAGER.log( "onSelected:" + MANAGER.plistToXml( onSelected ) );
                    if ( onSelected != null ) {
                        try {

                            // The action goes through XML text so that "{$sequence}" can be
                            // replaced anywhere in it; at position 2 every "{$sequence}" becomes
                            // "2" before the text is parsed back into a dictionary.
                            String strBefore = MANAGER.plistToXml( onSelected );

                            String str = MANAGER.replaceStr( strBefore, "{$sequence}", position
                                + "" );

                            XMLPROP parser = new XMLPROP( new ByteArrayInputStream( str.getBytes() ) );

                            Hashtable action = parser.getPlist();

                            // Variables are taken from this page's own data dictionary.
                            action = (Hashtable) pager.proto.applyAllVariables( action,
                                (Hashtable) pager.viewDatas[ position ] );

                            // Any failure in building or running the action is only logged, so
                            // page selection carries on.
                            pager.proto.doViewWillAppear( true );
                            pager.proto.doAction( pager.context, action );

                        } catch ( Exception ex ) {
                            MANAGER.log( "Page Change Action Failure " + ex.toString() );
                        }
                    }
                    // Runs for every page that has data, whether or not an action was found.
                    pager.viewWillAppear();
                }
            } else if ( pager.views != null ) {
                Hashtable viewData = pager.views[ position ];
                if ( viewData != null ) {
                    Hashtable onSelected = (Hashtable) viewData.get( "onSelected" );
                    if ( onSelected == null ) // try global action
                    {
                        onSelected = (Hashtable) pager.pageConfig.get( "onSelected" );
                    }
                    if ( onSelected != null ) {
                        try {
                            String strBefore = MANAGER.plistToXml( onSelected );

                            String str = MANAGER.replaceStr( strBefore, "{$sequence}", position
                                + "" );

                            XMLPROP parser = new XMLPROP( new ByteArrayInputStream( str.getBytes() ) );

                            Hashtable action = parser.getPlist();

                            // In the views branch there is no per-page data, so variables come
                            // from the proto's variables.
                            action = (Hashtable) pager.proto
                                .applyAllVariables( action, pager.proto.variables );

                            pager.proto.doViewWillAppear( true );
                            pager.proto.doAction( pager.context, action );

                        } catch ( Exception ex ) {
                            MANAGER.log( "Page Change Action Failure " + ex.toString() );
                        }
                    }
                }
            }
        }
    }

    /**
     * Only reached from the viewDatas branch, where controllers exists; the controller at the
     * current item gets viewWillAppear(true) only when MANAGER.isKindOfClass accepts it as an
     * XController.
     */
    public void viewWillAppear() {
        int index = this.getCurrentItem();
        Object controller = controllers[ index ];
        MANAGER.log( "viewPager appear :" + controller );
        if ( MANAGER.isKindOfClass( controller, "XController" ) ) {
            ( (XController) controller ).viewWillAppear( true );
        }
    }

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_OUTSIDE.
     */
    private boolean tracking = false;

    /**
     * Set once the current gesture has moved past the threshold, so interception happens at most
     * once per gesture.
     */
    private boolean dragStarted = false;

    private MotionEvent touchEvent = null;

    private float downX = 0;

    private float downY = 0;

    @Override
    public boolean onInterceptTouchEvent( MotionEvent event ) {
        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
            downX = event.getX();
            downY = event.getY();

            tracking = true;
            dragStarted = false;
        } else if ( event.getAction() == MotionEvent.ACTION_UP
            || event.getAction() == MotionEvent.ACTION_OUTSIDE ) {
            tracking = false;
            dragStarted = false;
        }

        if ( tracking ) {
            if ( !dragStarted ) {
                if ( event.getAction() == MotionEvent.ACTION_MOVE ) {
                    // squared distance from the touch-down point
                    float d2 = ( downX - event.getX() ) * ( downX - event.getX() )
                        + ( downY - event.getY() ) * ( downY - event.getY() );
                    if ( d2 > 40 ) {
                        dragStarted = true;
                        return true; // already processed
                    } else
                        return super.onInterceptTouchEvent( event );
                } else
                    return super.onInterceptTouchEvent( event );
            } else {
                return super.onInterceptTouchEvent( event );
            }

        } else {
            return super.onInterceptTouchEvent( event );
        }
    }

    class ViewPagerAdapter extends PagerAdapter {
        private XViewPager pager;

        private ViewPagerAdapter() {
            pager = XViewPager.this;
        }

        @Override
        public void restoreState( Parcelable state, ClassLoader loader ) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        public void startUpdate( View container ) {
        }

        /**
         * Every page counts as changed, so notifyDataSetChanged always rebuilds all live pages.
         */
        public int getItemPosition( Object object ) {
            return POSITION_NONE;
        }

        /**
         * Must agree with the arrays instantiateItem indexes: viewDatas when present, otherwise
         * viewList.
         */
        @Override
        public int getCount() {
            if ( pager.viewDatas != null )
                return pager.viewDatas.length;
            else
                return pager.viewList.size();
        }

        public Object instantiateItem( View container, int position ) {
            if ( pager.viewDatas == null ) {
                // The view itself is the page key, which is why isViewFromObject compares by
                // identity.
                View view = (View) pager.viewList.get( position );

                ( (ViewPager) container ).addView( view, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
                return view;
            } else {
                try {
                    // Example: data {"plist":"a"} uses "a"; data without "plist" uses
                    // contentTemplate.
                    String plistName = (String) ( (Hashtable) pager.viewDatas[ position ] )
                        .get( "plist" );
                    if ( plistName == null ) {
                        plistName = pager.contentTemplate;
                    }

                    // The page is described as an XFORM class page, with the whole page data
                    // passed as its "parameter".
                    Hashtable view = new Hashtable();
                    view.put( "type", "class" );
                    view.put( "plist", plistName );
                    view.put( "class", "XFORM" );

                    Hashtable extra = new Hashtable();
                    extra.put( "parameter", pager.viewDatas[ position ] );

                    view.put( "extra", extra );

                    XController controller = pager.proto
                        .makeController( pager.proto.act, view, null );
                    // Stored by position so viewWillAppear and destroyItem can find it later; its
                    // parent is the pager's proto.
                    pager.controllers[ position ] = controller;

                    controller.parentController = pager.proto;

                    ( (ViewPager) container ).addView( (View) controller.view, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

                    return controller.view;
                } catch ( Exception ex ) {
                    // On failure the page key is null and nothing is added to the container.
                    MANAGER.log( "instantiate exception :" + ex.toString() );
                }
                return null;
            }

        }

        @Override
        public void finishUpdate( View container ) {

        }

        /**
         * The page key is cast to XAbsLayout, so every page, including those from viewList, has to
         * be one; the page's controller, if any, then unbinds its drawables.
         */
        public void destroyItem( View container, int position, Object object ) {

            ( (ViewPager) container ).removeView( (XAbsLayout) object );
            if ( pager.controllers != null ) {
                if ( pager.controllers[ position ] != null ) {
                    ( (XController) pager.controllers[ position ] ).unbindDrawables();
                }

            }
        }

        @Override
        public boolean isViewFromObject( View view, Object object ) {
            // Page keys are the page views themselves, so identity is the match.
            if ( view == object ) {
                return true;
            }
            return false;
        }
    }

    /**
     * Only "gotoPage" is handled: "value" is a page index as a string, parsed with
     * Integer.parseInt, so non-numeric text throws; "smoothScroll" defaults to true. The result is
     * always false, even after a move.
     */
    public boolean sendEvent( Hashtable action ) throws Exception {
        String command = (String) action.get( "command" );

        if ( command != null && command.equals( "gotoPage" ) ) {

            String sequence = (String) action.get( "value" );
            boolean smoothScroll = MANAGER.getBool( action, "smoothScroll", true );
            if ( sequence != null )
                this.setCurrentItem( Integer.parseInt( sequence ), smoothScroll );
        }

        return false;
    }
}
