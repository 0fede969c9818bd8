/*
 * Holds one settings list row whose view type depends on the constructor used. The title-only
 * constructor makes a SECTION row, while the constructors that also take an icon and a settings
 * option make DATA rows.
 */
package com.milavio.data;

import com.milavio.ui.fragments.settings.SettingsOption;

public class SettingsListItem {

    public static final int SECTION = 0;
    public static final int DATA = 1;

    private String title;
    private String subtitle;
    private int icon;
    private int listViewType;
    private SettingsOption settingsOption;

    /**
     * Section rows leave the icon at 0 and the subtitle and option null.
     */
    public SettingsListItem(String title) {
        this.listViewType = SECTION;
        this.title = title;
    }

    /**
     * No subtitle here; it stays null unless setSubtitle is called.
     */
    public SettingsListItem(String title, int icon, SettingsOption settingsOption) {
        this.listViewType = DATA;
        this.title = title;
        this.icon = icon;
        this.settingsOption = settingsOption;
    }

    public SettingsListItem(String title, String subtitle, int icon, SettingsOption settingsOption) {
        this.listViewType = DATA;
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.settingsOption = settingsOption;
    }

    public int getIcon() {
        return icon;
    }

    public int getListViewType() {
        return listViewType;
    }

    public SettingsOption getSettingsOption() {
        return settingsOption;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /**
     * Overrides the type chosen by the constructor, so a row can be switched between SECTION and
     * DATA after creation.
     */
    public void setListViewType(int listViewType) {
        this.listViewType = listViewType;
    }

    public void setSettingsOption(SettingsOption settingsOption) {
        this.settingsOption = settingsOption;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
