/*
 * Holds one row of an advanced settings list: a type flag marking the row as SECTION or DATA, the
 * settings option it carries and its title.
 */
package com.milavio.data;

import com.milavio.ui.fragments.settings.SettingsOption;

public class AdvancedSettingsListItem {

    public static final int SECTION = 0;
    public static final int DATA = 1;

    /**
     * Set only by the constructor; there is no setter, so a row keeps its SECTION or DATA type for
     * life.
     */
    private int type;
    private SettingsOption settingsOption;
    private String title;

    public AdvancedSettingsListItem(int type, SettingsOption settingsOption, String title) {
        this.type = type;
        this.settingsOption = settingsOption;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public SettingsOption getSettingsOption() {
        return settingsOption;
    }

    public void setSettingsOption(SettingsOption settingsOption) {
        this.settingsOption = settingsOption;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
