package com.milavio.ui.fragments.home;

import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;

/**
 * When the first-run dialpad tip is closed, shows the menu tip with its button in the same place.
 */
class DialpadShowcaseListener extends SimpleShowcaseEventListener {
    private final HomeFragment fragment;
    private final RelativeLayout.LayoutParams buttonParams;

    DialpadShowcaseListener(HomeFragment fragment, RelativeLayout.LayoutParams buttonParams) {
        this.fragment = fragment;
        this.buttonParams = buttonParams;
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        if (fragment.getActivity() != null) {
            fragment.showMenuShowcase(buttonParams);
        }
    }
}
