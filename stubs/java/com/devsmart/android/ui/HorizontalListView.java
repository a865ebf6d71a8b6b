// Stand-in for the devsmart HorizontalListView (com.devsmart.android.ui.HorizontalListView, in the
// variant this app used, with isLoading/isAllLoaded and an OnLoadMoreListener), written for running
// this app here. Own compact code: all adapter items are laid out in one row and scrolled by touch.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A horizontal, adapter-backed list. Every item's view is created and laid out left to right;
 * the row scrolls by drag and fling. When the last item comes into view (by scrolling, or after
 * a layout that follows a data change) the {@link OnLoadMoreListener} is asked for more items.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /** Asked for the next page when the end of the list is visible. */
    public interface OnLoadMoreListener {
        void loadMore(HorizontalListView list);
    }

    /** Set by the caller while a page request is running. */
    public boolean isLoading;

    /** Set by the caller once an empty page has been seen. */
    public boolean isAllLoaded;

    private ListAdapter mAdapter;
    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean mDataChanged;
    private boolean mCheckAfterLayout;
    private boolean mDragging;
    private int mContentWidth;
    private final Scroller mScroller;
    private final GestureDetector mGesture;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private final Runnable mLoadMoreCheck = new Runnable() {
        public void run() {
            checkLoadMore();
        }
    };

    /** Moves one animation frame along a fling. */
    private final Runnable mFlingStep = new Runnable() {
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(clampScroll(mScroller.getCurrX()), 0);
                postOnAnimation(this);
            }
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mDragging && e1 != null
                        && Math.abs(e2.getX() - e1.getX()) >= Math.abs(e2.getY() - e1.getY())) {
                    mDragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    scrollTo(clampScroll(getScrollX() + (int) distanceX), 0);
                }
                return mDragging;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!mDragging) {
                    return false;
                }
                mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
                removeCallbacks(mFlingStep);
                postOnAnimation(mFlingStep);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int x = (int) e.getX() + getScrollX();
                int y = (int) e.getY() + getScrollY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()
                            && y >= child.getTop() && y < child.getBottom()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        scrollTo(0, 0);
        mObserver.onChanged();
    }

    @Override
    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        if (position >= 0 && position < getChildCount()) {
            scrollTo(clampScroll(getChildAt(position).getLeft() - getPaddingLeft()), 0);
        }
    }

    /** Recreates one child view per adapter item. */
    private void rebuildChildren() {
        mDataChanged = false;
        removeAllViewsInLayout();
        int count = getCount();
        // Every item's view is built at once with a null convertView and laid out, unlike the
        // devsmart list, which makes views only for what is in sight and reuses removed ones.
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = generateDefaultLayoutParams();
            }
            addViewInLayout(child, -1, lp, true);
        }
        mCheckAfterLayout = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            rebuildChildren();
        }
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, lp.height);
            child.measure(childWidthSpec, childHeightSpec);
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mDataChanged) {
            // data changed without a new measure pass: build and measure the children now
            measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
        }
        int x = getPaddingLeft();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        mContentWidth = x - getPaddingLeft();
        if (getScrollX() != clampScroll(getScrollX())) {
            scrollTo(clampScroll(getScrollX()), 0);
        }
        if (mCheckAfterLayout) {
            // a short page may leave the end in view: let the caller page in more
            mCheckAfterLayout = false;
            removeCallbacks(mLoadMoreCheck);
            post(mLoadMoreCheck);
        }
    }

    private int maxScroll() {
        return Math.max(0, mContentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int clampScroll(int x) {
        return Math.max(0, Math.min(x, maxScroll()));
    }

    /** Calls the listener when the last child is (at least partly) in view. */
    private void checkLoadMore() {
        int childCount = getChildCount();
        if (mOnLoadMoreListener == null || childCount == 0 || isLoading || isAllLoaded) {
            return;
        }
        View last = getChildAt(childCount - 1);
        if (last.getLeft() - getScrollX() < getWidth() - getPaddingRight()) {
            mOnLoadMoreListener.loadMore(this);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (l > oldl) {
            checkLoadMore();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // the detector sees every event once; children still get them until a drag starts
        mGesture.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mDragging = false;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }
}
