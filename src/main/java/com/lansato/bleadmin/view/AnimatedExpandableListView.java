/*
 * Scales each child row's measured height by a per-group fraction that a ValueAnimator drives
 * between 0 and 1, so the rows grow or shrink as the list lays out again on every frame. The
 * adapter wraps every child row in a ChildFrame tagged with its group. Each animation frame asks
 * the visible frames of that group to lay out again, and their onMeasure reads the group's current
 * fraction from the animators map. With no animation running, a group's fraction is 1, so idle
 * rows show at full height.
 */
package com.lansato.bleadmin.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

/**
 * An ExpandableListView that expands and collapses a group with a height animation of its child
 * rows. Expanding marks the group expanded at once; collapsing marks it collapsed when the
 * animation ends. Its adapter must extend AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * Length of one expand or collapse in milliseconds, the unit ValueAnimator.setDuration takes.
     */
    private static final int ANIMATION_DURATION = 300;

    // running animations by group position; the animated value is the shown share of the rows' height
    private SparseArray<ValueAnimator> animators = new SparseArray<>();

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void expandGroupWithAnimation(int groupPosition) {
        // The group is expanded first so its child rows exist and can grow from a fraction of 0.
        expandGroup(groupPosition);
        animateGroup(groupPosition, 1f);
    }

    public void collapseGroupWithAnimation(int groupPosition) {
        // The group stays expanded while its rows shrink; collapseGroup runs only from the end
        // callback.
        animateGroup(groupPosition, 0f);
    }

    private void animateGroup(final int groupPosition, final float to) {
        ValueAnimator old = animators.get(groupPosition);
        // Default start is the opposite end: 0 when expanding, 1 when collapsing.
        float from = 1f - to;
        if (old != null) {
            // Reversing mid-way continues from the old animation's value: a collapse at 0.4 turned
            // into an expand runs from 0.4 to 1 instead of jumping. Its listeners are removed
            // before cancel, so its end callback cannot collapse the group or clear the map entry.
            from = (Float) old.getAnimatedValue();
            old.removeAllListeners();
            old.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                relayoutChildren(groupPosition);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the entry first brings the fraction back to 1, so an expand's last
                // layout shows the rows at full height.
                animators.remove(groupPosition);
                if (to == 0f) {
                    collapseGroup(groupPosition);
                } else {
                    relayoutChildren(groupPosition);
                }
            }
        });
        // Keyed by group, so a later call for the same group finds this animator and takes over
        // from it.
        animators.put(groupPosition, animator);
        animator.start();
    }

    private void relayoutChildren(int groupPosition) {
        // Only visible rows exist as child views; frames of other groups are left alone.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ChildFrame && ((ChildFrame) child).groupPosition == groupPosition) {
                child.requestLayout();
            }
        }
    }

    private float getShownFraction(int groupPosition) {
        ValueAnimator animator = animators.get(groupPosition);
        return animator == null ? 1f : (Float) animator.getAnimatedValue();
    }

    /**
     * Holds one child row and shows the animated share of its height.
     */
    private static class ChildFrame extends FrameLayout {

        /**
         * Set on every bind by getChildView, since a recycled frame can move to another group.
         */
        private int groupPosition;

        ChildFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Outside this list view the frame keeps its full measured height.
            if (getParent() instanceof AnimatedExpandableListView) {
                float fraction = ((AnimatedExpandableListView) getParent()).getShownFraction(groupPosition);
                // The product is truncated: a 120-pixel row at fraction 0.25 measures 30 pixels,
                // and at 0 it measures 0.
                setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredHeight() * fraction));
            }
        }
    }

    /**
     * Adapter base class: subclasses give their child rows through getRealChildView and
     * getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final int getChildrenCount(int groupPosition) {
            // Final, so child counts come only from getRealChildrenCount.
            return getRealChildrenCount(groupPosition);
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            ChildFrame frame = convertView instanceof ChildFrame ? (ChildFrame) convertView
                    : new ChildFrame(parent.getContext());
            // The frame's inner view is the subclass's earlier row, passed back as convertView so
            // it can be rebound.
            View old = frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
            View real = getRealChildView(groupPosition, childPosition, isLastChild, old, parent);
            // A different view replaces the old one at full width and its own height, which
            // ChildFrame.onMeasure then scales.
            if (real != old) {
                frame.removeAllViews();
                frame.addView(real, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            frame.groupPosition = groupPosition;
            return frame;
        }
    }
}
