package com.milavio.data;

import com.milavio.logic.SettingsLogic;

/**
 * One display language offered in settings: its own name, the locale code saved as the
 * preference, and its flag.
 */
public class LocalizationItem {

    private final String name;
    private final SettingsLogic.LocalizationEnum localization;
    private final String code;
    private final int flagResId;

    public LocalizationItem(String name, SettingsLogic.LocalizationEnum localization, String code, int flagResId) {
        this.name = name;
        this.localization = localization;
        this.code = code;
        this.flagResId = flagResId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getFlagResId() {
        return flagResId;
    }
}
