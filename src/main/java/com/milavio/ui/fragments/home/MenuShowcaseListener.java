package com.milavio.ui.fragments.home;

import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;

/**
 * Listener of the menu tip, the last of the first-run tips: nothing follows when it closes.
 */
class MenuShowcaseListener extends SimpleShowcaseEventListener {
    MenuShowcaseListener(HomeFragment fragment) {
    }
}
