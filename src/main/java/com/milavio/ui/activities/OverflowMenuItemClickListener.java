/*
 * Handles clicks on items in the dialer overflow popup. Each menu id becomes an action on the
 * activity, which it reaches only through the OverflowMenuClickListener that built the popup: open
 * settings, the blocked numbers screen, the enrich description or the theme color dialog. It must
 * be given the listener that owns the popup.
 */
package com.milavio.ui.activities;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.milavio.R;

class OverflowMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final OverflowMenuClickListener clickListener;

    OverflowMenuItemClickListener(OverflowMenuClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void openBlockedNumbers() {
        Intent intent = new Intent(clickListener.contactsAppActivity, BlockedNumbersActivity.class);
        clickListener.contactsAppActivity.startActivity(intent);
        clickListener.contactsAppActivity.overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.menu_settings:
                clickListener.openSettings();
                break;
            case R.id.menu_blocked_numbers:
                openBlockedNumbers();
                break;
            case R.id.menu_enrich:
                clickListener.contactsAppActivity.openEnrichDescription();
                break;
            case R.id.menu_theme_color:
                clickListener.contactsAppActivity.showThemeColorDialog();
                break;
        }
        // Returns true for every item, including ids that match no case, so the click always
        // counts as handled.
        return true;
    }
}
