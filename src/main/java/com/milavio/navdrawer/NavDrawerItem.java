/*
 * Holds the mutable state of one navigation-drawer row: its title, icon resource id, selection
 * flag and a counter kept as text with its own visibility switch.
 */
package com.milavio.navdrawer;

public class NavDrawerItem {

    private String  title;
    private int     icon;
    private boolean selected;
    /**
     * The counter starts as the text "0" and hidden, and stays that way unless the four-argument
     * constructor or a setter changes it.
     */
    private String  count           = "0";
    private boolean counterVisibility = false;

    /**
     * Leaves title null and icon 0, so both must be set through setters before use.
     */
    public NavDrawerItem() {

    }

    public NavDrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
        this.selected = false;
    }

    /**
     * count is stored exactly as passed, so a null argument replaces the "0" default.
     */
    public NavDrawerItem(String title, int icon, boolean isCounterVisible, String count) {
        this.title = title;
        this.icon = icon;
        this.counterVisibility = isCounterVisible;
        this.count = count;
        this.selected = false;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getCount() {
        return count;
    }

    public boolean getCounterVisibility() {
        return counterVisibility;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setCount(String counter) {
        this.count = counter;
    }

    public void setCounterVisibility(boolean isCounterVisible) {
        this.counterVisibility = isCounterVisible;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
