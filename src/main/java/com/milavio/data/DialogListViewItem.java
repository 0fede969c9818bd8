/*
 * Holds a title and a subtitle for one dialog list row as public fields.
 */
package com.milavio.data;

public class DialogListViewItem {

    public String title;
    public String subtitle;

    public DialogListViewItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
