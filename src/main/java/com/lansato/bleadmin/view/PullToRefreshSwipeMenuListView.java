/*
 * Sorts each touch into a row swipe or a vertical drag. A swipe moves one MenuRow's offset and is
 * kept away from the list. Any other drag grows the header's height or the footer's bottom
 * padding, scaled down by OFFSET_RADIO, before ListView scrolls as usual. A release past
 * pullHeight starts a refresh or a load and sets a flag that blocks further pulls of that kind
 * until the caller calls stopRefresh or stopLoadMore. openRow records the row last opened, so a
 * touch elsewhere can close it.
 */
package com.lansato.bleadmin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lansato.bleadmin.view.swipemenulistview.SwipeMenu;
import com.lansato.bleadmin.view.swipemenulistview.SwipeMenuCreator;
import com.lansato.bleadmin.view.swipemenulistview.SwipeMenuItem;

import java.util.List;

/**
 * A ListView whose row 0 is a pull-to-refresh header and whose last row is a load-more footer
 * (shown while pull-load is on). A drag down at the top calls onRefresh, a drag up at the end (or
 * a tap on the footer) onLoadMore. With a SwipeMenuCreator set, every row gets the menu built for
 * its view type; a drag left on a row opens it, and a tap on a menu item calls the
 * OnMenuItemClickListener with the row's data position and the item's index.
 */
public class PullToRefreshSwipeMenuListView extends ListView {

    public interface IXListViewListener {
        /**
         * Called once a release past the threshold starts a refresh; the header stays open and top
         * pulls are ignored until stopRefresh.
         */
        void onRefresh();

        /**
         * Called from a footer tap or a release past the threshold; further loads are ignored
         * until stopLoadMore.
         */
        void onLoadMore();
    }

    public interface OnMenuItemClickListener {
        /**
         * position is the row's position as the caller's adapter counts it; index is the item's
         * place in menu.getMenuItems().
         */
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Finger travel is divided by this value: a 90-pixel drag moves the header or footer by 50
     * pixels.
     */
    private static final float OFFSET_RADIO = 1.8f;
    /**
     * Gesture states, chosen on the first move past touchSlop. TOUCH_VERTICAL only rules out a
     * later swipe; pull handling runs in both non-swipe states.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_VERTICAL = 2;

    private LinearLayout headerContent;
    private TextView headerHint;
    private TextView headerTime;
    private TextView footerView;
    /**
     * Release threshold for both header and footer pulls, and the header height held during a
     * refresh: 60 dp, or 120 pixels at density 2.
     */
    private int pullHeight;
    private int footerPadding;
    private int touchSlop;

    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loading;
    private IXListViewListener listener;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private Interpolator closeInterpolator;

    private float downX;
    private float downY;
    private float lastY;
    /**
     * Extra bottom padding of the footer from the current upward pull; 0 when no pull is in
     * progress.
     */
    private float footerPull;
    private int touchState;
    /**
     * Row under the finger at ACTION_DOWN; null over the header, the footer, a gap, or a row built
     * without a menu creator.
     */
    private MenuRow touchRow;
    private MenuRow openRow;

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        pullHeight = (int) (60 * density);
        footerPadding = (int) (15 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        headerContent = new LinearLayout(context);
        headerContent.setOrientation(LinearLayout.VERTICAL);
        headerContent.setGravity(Gravity.CENTER);
        headerHint = new TextView(context);
        headerHint.setText("下拉刷新");
        headerTime = new TextView(context);
        headerContent.addView(headerHint);
        headerContent.addView(headerTime);
        LinearLayout header = new LinearLayout(context);
        // Height 0 hides the header; getHeaderHeight and setHeaderHeight read and write these
        // layout params.
        header.addView(headerContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Makes the header list position 0, so ListView positions run one ahead of the adapter's.
        addHeaderView(header, null, false);

        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(0, footerPadding, 0, footerPadding);
        footerView.setText("查看更多");
        footerView.setVisibility(GONE);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        LinearLayout footer = new LinearLayout(context);
        footer.addView(footerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // ListView wraps this MenuAdapter again for the header and footer, so MenuAdapter
        // positions stay the caller's positions.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    public void setCloseInterpolator(Interpolator closeInterpolator) {
        this.closeInterpolator = closeInterpolator;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            // Only collapses the header; a refresh in progress keeps its flag until stopRefresh.
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerView.setVisibility(enable ? VISIBLE : GONE);
        // Leaves the loading text in place while a load runs.
        if (enable && !loading) {
            footerView.setText("查看更多");
        }
    }

    public void setRefreshTime(String time) {
        headerTime.setText("最近更新: " + time);
    }

    public void stopRefresh() {
        // Must follow each onRefresh; until it is called, pulls at the top are ignored and the
        // header stays pullHeight tall.
        refreshing = false;
        headerHint.setText("下拉刷新");
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        footerView.setText("查看更多");
    }

    private void startRefresh() {
        // State and header are set before the listener runs, so a listener that calls stopRefresh
        // at once still ends with the header closed.
        refreshing = true;
        headerHint.setText("正在刷新...");
        setHeaderHeight(pullHeight);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Blocks a second load from a tap while one runs, and blocks taps while the footer is
        // switched off.
        if (!pullLoadEnable || loading) {
            return;
        }
        loading = true;
        footerView.setText("正在加载...");
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private int getHeaderHeight() {
        return headerContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        // Clamped at 0, because pushing up while the header is open subtracts from its height.
        headerContent.getLayoutParams().height = Math.max(0, height);
        headerContent.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                touchState = TOUCH_NONE;
                // pointToPosition gives a position that counts the header, or -1 off any row.
                // Subtracting the first visible position turns it into a child index, and
                // getChildAt returns null for an index out of range.
                View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                touchRow = child instanceof MenuRow ? (MenuRow) child : null;
                // A touch on another row, or outside any row, closes the open menu; a touch on the
                // open row leaves it open so it can be dragged shut.
                if (openRow != null && openRow != touchRow) {
                    openRow.smoothTo(0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // dx and dy measure from the down point and choose the gesture; deltaY below
                // measures from the previous move and drives the pulls.
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (touchState == TOUCH_NONE) {
                    // The horizontal travel must pass touchSlop and beat the vertical: with a slop
                    // of 16, dx -20 and dy 5 starts a swipe, while dx -20 and dy 25 does not.
                    if (touchRow != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        // a drag left or right on a row moves its menu, not the list
                        touchState = TOUCH_SWIPE;
                        touchRow.startDrag();
                        getParent().requestDisallowInterceptTouchEvent(true);
                        // ListView gets a cancel so it drops its pressed row and any scroll or
                        // click it had begun for this touch.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    } else if (Math.abs(dy) > touchSlop) {
                        touchState = TOUCH_VERTICAL;
                    }
                }
                if (touchState == TOUCH_SWIPE) {
                    touchRow.drag(dx);
                    // Returning without calling super keeps the list still while the row moves.
                    return true;
                }
                float deltaY = ev.getY() - lastY;
                lastY = ev.getY();
                // A header pull needs the header row on screen and either a downward move or an
                // already open header, so pushing up shrinks an open header.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
                    // At a pullHeight of 120 pixels, the hint changes after about 216 pixels of
                    // finger travel.
                    headerHint.setText(getHeaderHeight() > pullHeight ? "松开刷新数据" : "下拉刷新");
                } else if (pullLoadEnable && !loading && getLastVisiblePosition() == getCount() - 1
                        && (footerPull > 0 || deltaY < 0)) {
                    // Checked only when the header pull does not apply; an upward move gives a
                    // negative deltaY, so footerPull grows.
                    footerPull = Math.max(0, footerPull - deltaY / OFFSET_RADIO);
                    footerView.setPadding(0, footerPadding, 0, footerPadding + (int) footerPull);
                    footerView.setText(footerPull > pullHeight ? "松开载入更多" : "查看更多");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == TOUCH_SWIPE) {
                    // Opens or closes the menu by how far it was dragged; super gets no up event,
                    // because ListView was cancelled when the swipe began.
                    touchRow.settle();
                    return true;
                }
                // During a refresh the header stays at pullHeight; otherwise a release past it
                // starts a refresh, and anything shorter closes the header.
                if (!refreshing) {
                    if (pullRefreshEnable && getHeaderHeight() > pullHeight) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                if (footerPull > 0) {
                    footerView.setPadding(0, footerPadding, 0, footerPadding);
                    // Text is reset before startLoadMore, so its loading text is the one that
                    // shows.
                    footerView.setText("查看更多");
                    if (footerPull > pullHeight) {
                        startLoadMore();
                    }
                    // Reset for the next gesture, also after a release that was too short.
                    footerPull = 0;
                }
                break;
        }
        // Every non-swipe event reaches ListView, which scrolls and handles clicks.
        return super.onTouchEvent(ev);
    }

    /**
     * Wraps the caller's adapter: with a menu creator set, each row is a MenuRow holding the
     * caller's view and the menu built for its view type.
     */
    private class MenuAdapter implements ListAdapter {

        private ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (menuCreator == null) {
                // Without a menu creator, rows are the caller's own views, and no swipe can start
                // because touchRow is never a MenuRow.
                return adapter.getView(position, convertView, parent);
            }
            MenuRow row;
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                // A recycled row may still show another position's open menu. Its content is
                // passed as convertView so the caller can rebind it.
                row.closeNow();
                row.setContent(adapter.getView(position, row.content, parent));
            } else {
                // ListView recycles rows only within one view type, so a reused row's menu already
                // matches; a new row gets a menu built for its own type.
                SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
                menuCreator.create(menu);
                row = new MenuRow(menu);
                row.setContent(adapter.getView(position, null, parent));
            }
            // Set on every bind, because menu item clicks report it.
            row.position = position;
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }

    /**
     * A row with a swipe menu: the caller's view over the full width, and the menu's item views
     * just right of it; a drag left moves both by up to the menu's width.
     */
    private class MenuRow extends FrameLayout {

        private SwipeMenu menu;
        private LinearLayout menuView;
        private View content;
        /**
         * Sum of the item widths, and the largest offset allowed.
         */
        private int menuWidth;
        private int position;
        /**
         * How far the row is opened, from 0 (closed) to menuWidth (fully open).
         */
        private int offset;
        /**
         * Offset at the moment the current drag began.
         */
        private int dragStart;
        private ValueAnimator animator;

        MenuRow(SwipeMenu swipeMenu) {
            super(PullToRefreshSwipeMenuListView.this.getContext());
            menu = swipeMenu;
            menuView = new LinearLayout(getContext());
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                ImageView itemView = new ImageView(getContext());
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                itemView.setBackground(item.getBackground());
                // An icon of 0 means the item shows only its background.
                if (item.getIcon() != 0) {
                    itemView.setImageResource(item.getIcon());
                }
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onMenuItemClickListener != null) {
                            onMenuItemClickListener.onMenuItemClick(position, menu, index);
                        }
                        // Each item click also closes the row.
                        smoothTo(0);
                    }
                });
                menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                        ViewGroup.LayoutParams.MATCH_PARENT));
                menuWidth += item.getWidth();
            }
            // The menu sits at the row's right edge; it is added first, so content added later
            // draws over it.
            addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
            setOffset(0);
        }

        void setContent(View view) {
            if (view != content) {
                removeView(content);
                content = view;
                addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Reapplies the current offset to a newly set content view.
            setOffset(offset);
        }

        private void setOffset(int value) {
            offset = value;
            if (content != null) {
                // With two 90-pixel items, menuWidth is 180; offset 60 moves the content 60 pixels
                // left and the menu 120 pixels right of its place, so 60 pixels of menu show.
                content.setTranslationX(-offset);
            }
            menuView.setTranslationX(menuWidth - offset);
        }

        void startDrag() {
            // Cancelling a running animation makes the drag start from where the row is now.
            if (animator != null) {
                animator.cancel();
            }
            dragStart = offset;
        }

        void drag(float dx) {
            // A leftward drag has a negative dx and opens the row: from 0, dx -50 gives 50; from
            // 180, dx 100 gives 80. Results stay within 0 and menuWidth.
            setOffset(Math.max(0, Math.min(menuWidth, dragStart - (int) dx)));
        }

        void settle() {
            // Past half the row opens fully, otherwise it closes: with menuWidth 180, offset 91
            // opens and 90 closes.
            smoothTo(offset > menuWidth / 2 ? menuWidth : 0);
        }

        void closeNow() {
            if (animator != null) {
                animator.cancel();
            }
            setOffset(0);
            if (openRow == this) {
                openRow = null;
            }
        }

        void smoothTo(int target) {
            if (animator != null) {
                animator.cancel();
            }
            // openRow changes at once, not when the animation ends: opening makes this the open
            // row, and closing clears openRow only if it was this row.
            openRow = target > 0 ? this : (openRow == this ? null : openRow);
            animator = ValueAnimator.ofInt(offset, target);
            // The custom interpolator applies only to closing.
            if (target == 0 && closeInterpolator != null) {
                animator.setInterpolator(closeInterpolator);
            }
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Integer) animation.getAnimatedValue());
                }
            });
            animator.start();
        }
    }
}
