// Stand-in for the SwipeMenuListView library: a ListView whose rows show a menu when swiped left.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * ListView whose rows open a menu when swiped to the left and close it when swiped to the right.
 * Each adapter row is wrapped in a horizontal {@link LinearLayout}: child 0 is the adapter's own
 * row view, child 1 holds one {@link ImageView} per menu item and is GONE while the menu is
 * closed. Only one row is open at a time; a change of the adapter's data closes it.
 */
public class SwipeMenuListView extends ListView {

    /** Called when an item of an open menu is clicked. */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private MenuAdapter mMenuAdapter;

    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mDownPosition = INVALID_POSITION;
    private boolean mSwiping;

    private int mOpenPosition = INVALID_POSITION;
    private SwipeMenu mOpenMenu;

    public SwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Sets the creator that builds a row's menu each time the row is swiped open. */
    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    /**
     * Wraps the adapter so every row can show a menu; {@link #getAdapter()} then returns the
     * wrapper, whose {@code getWrappedAdapter()} is the adapter passed here.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mMenuAdapter != null) {
            mMenuAdapter.release();
        }
        mOpenPosition = INVALID_POSITION;
        mOpenMenu = null;
        mMenuAdapter = adapter == null ? null : new MenuAdapter(adapter);
        super.setAdapter(mMenuAdapter);
    }

    /**
     * Watches for a horizontal drag that starts on a row. Once the drag passes the touch slop the
     * gesture is taken from the list (it gets ACTION_CANCEL); on ACTION_UP a leftward drag opens
     * the row's menu and a rightward drag closes the open menu.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Here the menu opens or closes only on ACTION_UP and the row never follows the finger,
        // unlike the library, whose rows slide with the drag.
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!mSwiping) {
                    startSwipeIfHorizontal(ev);
                }
                if (mSwiping) {
                    if (action == MotionEvent.ACTION_UP) {
                        mSwiping = false;
                        if (ev.getX() < mDownX) {
                            openMenu(mDownPosition);
                        } else {
                            closeMenu();
                        }
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mSwiping = false;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void startSwipeIfHorizontal(MotionEvent ev) {
        if (mDownPosition == INVALID_POSITION) {
            return;
        }
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (dx > mTouchSlop && dx > dy) {
            mSwiping = true;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        } else if (dy > mTouchSlop) {
            // A vertical scroll: leave the rest of the gesture to the list.
            mDownPosition = INVALID_POSITION;
        }
    }

    private void openMenu(int position) {
        if (mMenuCreator == null) {
            return;
        }
        // Here the creator fills a new menu on every opening, while the library builds each row's
        // menu once, when it first makes the row view.
        SwipeMenu menu = new SwipeMenu();
        mMenuCreator.create(menu);
        if (menu.getMenuItems().isEmpty()) {
            return;
        }
        closeMenu();
        mOpenPosition = position;
        mOpenMenu = menu;
        RowView row = rowAt(position);
        if (row != null) {
            row.showMenu(menu);
        }
    }

    private void closeMenu() {
        RowView row = rowAt(mOpenPosition);
        if (row != null) {
            row.hideMenu();
        }
        mOpenPosition = INVALID_POSITION;
        mOpenMenu = null;
    }

    private RowView rowAt(int position) {
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof RowView ? (RowView) child : null;
    }

    private void onMenuItemClick(int position, SwipeMenu menu, int index) {
        if (mOnMenuItemClickListener != null) {
            mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
        }
        if (mOpenMenu == menu) {
            closeMenu();
        }
    }

    /** Row wrapper: [adapter's row view, weight 1][menu items, GONE while closed]. */
    private final class RowView extends LinearLayout {

        private final LinearLayout mMenuView;
        private View mContent;
        private int mPosition;

        RowView() {
            super(SwipeMenuListView.this.getContext());
            setOrientation(HORIZONTAL);
            mMenuView = new LinearLayout(getContext());
            mMenuView.setOrientation(HORIZONTAL);
            mMenuView.setVisibility(GONE);
            addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT));
        }

        void setContent(View content) {
            if (content == mContent) {
                return;
            }
            if (mContent != null) {
                removeView(mContent);
            }
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            int height = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
            addView(content, 0, new LayoutParams(0, height, 1f));
            mContent = content;
        }

        void bind(int position) {
            mPosition = position;
            if (position == mOpenPosition && mOpenMenu != null) {
                showMenu(mOpenMenu);
            } else {
                hideMenu();
            }
        }

        void showMenu(SwipeMenu menu) {
            mMenuView.removeAllViews();
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                ImageView view = new ImageView(getContext());
                view.setBackground(item.getBackground());
                view.setImageDrawable(item.getIcon());
                view.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                view.setOnClickListener(v -> onMenuItemClick(mPosition, menu, index));
                int width = item.getWidth() > 0 ? item.getWidth() : LayoutParams.WRAP_CONTENT;
                mMenuView.addView(view, new LayoutParams(width, LayoutParams.MATCH_PARENT));
            }
            mMenuView.setVisibility(VISIBLE);
        }

        void hideMenu() {
            for (int i = 0; i < mMenuView.getChildCount(); i++) {
                mMenuView.getChildAt(i).setVisibility(GONE);
            }
            mMenuView.setVisibility(GONE);
        }
    }

    /** Delegates everything to the app's adapter and wraps each row view in a {@link RowView}. */
    private final class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;
        private final DataSetObserver mCloseOnChange = new DataSetObserver() {
            @Override
            public void onChanged() {
                closeMenu();
            }

            @Override
            public void onInvalidated() {
                closeMenu();
            }
        };

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            adapter.registerDataSetObserver(mCloseOnChange);
        }

        void release() {
            mAdapter.unregisterDataSetObserver(mCloseOnChange);
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        /** Passes the recycled inner row view as convertView, so the app's ViewHolder survives. */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowView row = convertView instanceof RowView ? (RowView) convertView : new RowView();
            row.setContent(mAdapter.getView(position, row.mContent, parent));
            row.bind(position);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
