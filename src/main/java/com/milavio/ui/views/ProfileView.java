/*
 * Shows a profile header with an avatar, a name and an email. All three constructors inflate the
 * same layout and apply theme colors to the dividers and the clickable background. Each setter
 * looks up its view again and applies the theme's text color along with the value.
 * showSettingsDivider swaps which divider is visible.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.domain.features.user.models.User;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

public class ProfileView extends RelativeLayout {

    public ProfileView(Context context) {
        super(context);
        initViews();
    }

    public ProfileView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProfileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.profile_layout, this, true);

        int dividerColor = ThemeUtils.getDividerColor();
        findViewById(R.id.divider).setBackgroundResource(dividerColor);
        findViewById(R.id.settings_divider).setBackgroundResource(dividerColor);
        findViewById(R.id.main_layout).setBackgroundResource(ThemeUtils.getClickableBackgroundSelector());
    }

    /**
     * A missing user or an empty image URL shows a placeholder bitmap decoded from resources;
     * otherwise the avatar loads the user's own image.
     */
    public void setAvatar(User user) {
        ContactAvatar avatar = (ContactAvatar) findViewById(R.id.avatar);

        if (user == null || StringsUtils.isNullOrEmpty(user.getImageUrl())) {
            avatar.showBitmapOnUI(BitmapFactory.decodeResource(this.getResources(), R.drawable.contact_photo_placeholder_light));
        } else {
            avatar.showProfileAvatar(user);
        }
    }

    public void setEmail(String email) {
        TextView emailView = (TextView) findViewById(R.id.email);
        emailView.setText(email);
        // The text color is set again on each call, so a theme change is applied the next time the
        // value is set.
        emailView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));
    }

    public void setName(String name) {
        TextView nameView = (TextView) findViewById(R.id.name);
        nameView.setText(name);
        nameView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
    }

    /**
     * Only one divider is visible at a time after this call. The method does not switch back.
     */
    public void showSettingsDivider() {
        findViewById(R.id.divider).setVisibility(GONE);
        findViewById(R.id.settings_divider).setVisibility(VISIBLE);
    }
}
