/*
 * Holds one row of a filter list: a type code, a title, an image id and a counter, all of which
 * can be changed through setters.
 */
package com.milavio.data;

public class FilterListItem {

    public static final int TYPE_SECTION = 200;
    public static final int TYPE_SIMILAR_NAMES = 301;
    public static final int TYPE_DUPLICATE_CONTACTS = 302;
    public static final int TYPE_DUPLICATE_PHONES = 303;
    public static final int TYPE_DUPLICATE_EMAILS = 304;

    private int type;
    private String title;
    private int imageId;
    private int counter;

    public FilterListItem(int type, String title, int imageId) {
        this.type = type;
        this.title = title;
        this.imageId = imageId;
        // A counter of -1 marks a row built without a count.
        this.counter = -1;
    }

    /**
     * Stores the given count, so 0 here is a real count and stays distinct from the -1 default.
     */
    public FilterListItem(int type, String title, int imageId, int counter) {
        this.type = type;
        this.title = title;
        this.imageId = imageId;
        this.counter = counter;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public int getImageId() {
        return imageId;
    }

    public int getCounter() {
        return counter;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
