package com.milavio.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.logic.SettingsLogic;

/**
 * Resource ids of the current theme (light, dark or black), read from the saved dark mode.
 * Colour getters return color resource ids; the others drawable or style ids.
 */
public class ThemeUtils {

    public enum DarkModeEnum {LIGHT, DARK, BLACK}

    private static DarkModeEnum getMode() {
        return DarkModeEnum.valueOf(SettingsLogic.getInstance().getDarkThemePref());
    }

    public static boolean isCurrentThemeLight() {
        return getMode() == DarkModeEnum.LIGHT;
    }

    // light, dark and black; black shares the dark value unless given
    private static int pick(int light, int dark) {
        return isCurrentThemeLight() ? light : dark;
    }

    private static int pick(int light, int dark, int black) {
        switch (getMode()) {
            case LIGHT: return light;
            case DARK: return dark;
            default: return black;
        }
    }

    public static int getThemeResId() {
        return pick(R.style.AppLightTheme, R.style.AppDarkTheme, R.style.AppBlackTheme);
    }

    public static int getTitleColor() { return pick(R.color.title_light, R.color.title_dark); }

    public static int getSubtitleColor() { return pick(R.color.subtitle_light, R.color.subtitle_dark); }

    public static int getSubtitleExtraColor() { return pick(R.color.subtitle_extra_light, R.color.subtitle_extra_dark); }

    public static int getHeadlineTextColor() { return getTitleColor(); }

    public static int getNavigationDrawerTextColor() { return getTitleColor(); }

    public static int getSideMenuIconsColorResId() { return getSubtitleColor(); }

    public static int getScreenBackgroundColor() {
        return pick(R.color.screen_background_light, R.color.screen_background_dark, R.color.screen_background_black);
    }

    public static int getDividerColor() { return pick(R.color.divider_light, R.color.divider_dark); }

    public static int getRedColor() { return pick(R.color.red_text_color_light, R.color.red_text_color_dark); }

    public static int getEditModeSelectedBackground() { return pick(R.color.edit_mode_selected_light, R.color.edit_mode_selected_dark); }

    public static int getBigButtonPressedBackground() { return getEditModeSelectedBackground(); }

    public static int getEditModeSubtitleTextSelected() {
        return pick(R.color.edit_mode_subtitle_selected_light, R.color.edit_mode_subtitle_selected_dark);
    }

    /** Color state list: pressed gives the selected subtitle colour, otherwise the subtitle colour. */
    public static int getEditModeSubtitleTextSelector() {
        return pick(R.color.edit_mode_subtitle_light, R.color.edit_mode_subtitle_dark);
    }

    /** Drawable: pressed gives the edit-mode selected colour, otherwise transparent. */
    public static int getEditModeBackgroundSelector() {
        return pick(R.drawable.edit_mode_background_light, R.drawable.edit_mode_background_dark);
    }

    /** Drawable: pressed gives a light or dark overlay, otherwise transparent. */
    public static int getClickableBackgroundSelector() {
        return pick(R.drawable.clickable_background_light, R.drawable.clickable_background_dark);
    }

    public static int getClickableBackgroundNew() { return getClickableBackgroundSelector(); }

    public static int getClickableBackgroundTransparentSelector() { return getClickableBackgroundSelector(); }

    public static int getClickableBackgroundTransparentNew() { return getClickableBackgroundSelector(); }

    public static int getContactAvatarPlaceHolder() {
        return pick(R.drawable.contact_photo_placeholder_light, R.drawable.contact_photo_placeholder_dark);
    }

    public static int getSimCardDrawableResId() {
        return pick(R.drawable.ic_sim_card_grey600_24dp, R.drawable.ic_sim_card_white_24dp);
    }

    public static int getSmartPhoneDrawableResId() {
        return pick(R.drawable.ic_smartphone_grey600_24dp, R.drawable.ic_smartphone_white_24dp);
    }

    /** Colours every menu title with the theme's title colour. */
    public static void setMenuTextColor(Context context, Menu menu) {
        int color = ContextCompat.getColor(context, getTitleColor());
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle() == null) continue;
            SpannableString title = new SpannableString(item.getTitle().toString());
            title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
            item.setTitle(title);
        }
    }
}
