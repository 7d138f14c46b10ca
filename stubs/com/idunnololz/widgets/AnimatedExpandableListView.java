/*
 * Replacement for the AnimatedExpandableListView widget (com.idunnololz.widgets), written here from
 * its callers: an ExpandableListView whose groups can expand and collapse with an animation of
 * their child rows. Expanding shows the group at once and lets its child rows grow in; collapsing
 * lets the visible child rows shrink away and collapses the group when that animation ends.
 */
package com.idunnololz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.HashSet;
import java.util.Set;

public class AnimatedExpandableListView extends ExpandableListView {

	private final Set<Integer> mCollapsing = new HashSet<Integer>();

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private int getAnimationDuration() {
		return getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	/**
	 * Expands the group; the child rows built for it during the animation time grow in from its
	 * top. Returns what expandGroup returns.
	 */
	public boolean expandGroupWithAnimation(final int groupPos) {
		mCollapsing.remove(groupPos);
		ExpandableListAdapter adapter = getExpandableListAdapter();
		if (adapter instanceof AnimatedExpandableListAdapter) {
			final AnimatedExpandableListAdapter animated = (AnimatedExpandableListAdapter) adapter;
			animated.mExpanding.add(groupPos);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					animated.mExpanding.remove(groupPos);
				}
			}, getAnimationDuration());
		}
		return expandGroup(groupPos);
	}

	/**
	 * Shrinks the group's visible child rows and collapses the group when that ends (at once if
	 * none of its rows is on screen). Returns whether the group was expanded.
	 */
	public boolean collapseGroupWithAnimation(final int groupPos) {
		if (!isGroupExpanded(groupPos)) {
			return false;
		}
		if (!mCollapsing.add(groupPos)) {
			return true;
		}
		boolean animating = false;
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			long packed = getExpandableListPosition(first + i);
			if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
					&& getPackedPositionGroup(packed) == groupPos) {
				getChildAt(i).startAnimation(
						makeAnimation(1f, 0f, getAnimationDuration()));
				animating = true;
			}
		}
		Runnable collapse = new Runnable() {
			@Override
			public void run() {
				// An expand in the meantime cancels the pending collapse.
				if (mCollapsing.remove(groupPos)) {
					collapseGroup(groupPos);
				}
			}
		};
		if (animating) {
			postDelayed(collapse, getAnimationDuration());
		} else {
			collapse.run();
		}
		return true;
	}

	private static Animation makeAnimation(float fromY, float toY, int duration) {
		// Scales each row where it stands, so the rows below move at once; the library animates
		// one placeholder row's height instead.
		Animation animation = new ScaleAnimation(1f, 1f, fromY, toY,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(duration);
		animation.setFillAfter(toY == 0f);
		return animation;
	}

	/**
	 * Adapter base for this list: subclasses give their child rows and counts through
	 * getRealChildView and getRealChildrenCount.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		private final Set<Integer> mExpanding = new HashSet<Integer>();

		public abstract View getRealChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView != null) {
				// A recycled row may still hold the shrink of a collapsed group.
				convertView.clearAnimation();
			}
			View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView,
					parent);
			if (mExpanding.contains(groupPosition)) {
				view.startAnimation(makeAnimation(0f, 1f,
						view.getResources().getInteger(android.R.integer.config_shortAnimTime)));
			}
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Always the real count; the library reports fewer rows, ending in one placeholder,
			// while a group animates.
			return getRealChildrenCount(groupPosition);
		}
	}
}
