package com.milavio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups can open with their rows fading in. The adapter must be an
 * AnimatedExpandableListAdapter, which gives the rows through getRealChildView and getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean expandGroupWithAnimation(int groupPosition) {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (!(adapter instanceof AnimatedExpandableListAdapter)) {
            return expandGroup(groupPosition);
        }
        final AnimatedExpandableListAdapter animatedAdapter = (AnimatedExpandableListAdapter) adapter;
        animatedAdapter.animatingGroup = groupPosition;
        boolean expanded = expandGroup(groupPosition);
        // the rows are laid out on the next pass; later binds are not animated
        post(() -> animatedAdapter.animatingGroup = -1);
        return expanded;
    }

    public boolean collapseGroupWithAnimation(int groupPosition) {
        return collapseGroup(groupPosition);
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        private int animatingGroup = -1;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (groupPosition == animatingGroup) {
                view.startAnimation(AnimationUtils.loadAnimation(parent.getContext(), android.R.anim.fade_in));
            }
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
