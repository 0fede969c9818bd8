/*
 * Shows the dialer app's overflow popup from the dialer_app_menu resource, anchored to the
 * activity's overflow button. It drops the enrich item when remote config turns enrich off and
 * sends item clicks to OverflowMenuItemClickListener. Settings opens with request code 679, so the
 * activity's onActivityResult can recreate the screen when settings returns.
 */
package com.milavio.ui.activities;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.milavio.R;
import com.milavio.logic.RemoteConfigLogic;

class OverflowMenuClickListener implements View.OnClickListener {

    final ContactsAppActivity contactsAppActivity;

    OverflowMenuClickListener(ContactsAppActivity contactsAppActivity) {
        this.contactsAppActivity = contactsAppActivity;
    }

    void openSettings() {
        Intent settingsIntent = new Intent(contactsAppActivity, SettingsActivity.class);
        settingsIntent.putExtra("arg_show_general_settings", true);
        contactsAppActivity.startActivityForResult(settingsIntent, 679);
        contactsAppActivity.overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
    }

    @Override
    public void onClick(View v) {
        // A new popup is built on every tap, so the enrich item always follows the current remote
        // config value.
        PopupMenu dropDownMenu = new PopupMenu(contactsAppActivity, contactsAppActivity.overflowImageView);
        dropDownMenu.getMenuInflater().inflate(R.menu.dialer_app_menu, dropDownMenu.getMenu());

        if (!RemoteConfigLogic.getInstance().isEnrichEnabled()) {
            dropDownMenu.getMenu().removeItem(R.id.menu_enrich);
        }

        // implement click listener
        dropDownMenu.setOnMenuItemClickListener(new OverflowMenuItemClickListener(this));

        // show the menu
        dropDownMenu.show();
    }
}
