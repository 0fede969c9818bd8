package com.milavio.ui.fragments.merge;

import android.content.DialogInterface;

import com.milavio.ui.activities.MergeActivity;

/**
 * The merge confirmation's positive button starts the backup and merge of the selected duplicates.
 */
class MergeConfirmListener implements DialogInterface.OnClickListener {
    private final MergeSummaryFragment fragment;

    MergeConfirmListener(MergeSummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ((MergeActivity) fragment.getActivity()).replaceFragment(MergeProcessFragment.class, null, true, true);
        }
    }
}
