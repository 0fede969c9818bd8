/*
 * Describes one account as a filter result through plain fields with getters and setters; its
 * title shows the account type and its subtitle the account name. It declares its own _name, which
 * hides the one in FilterResult, so getName and setName here read and write only this class's
 * field.
 */
package com.milavio.data.filterresult;

public class ContactAccount extends FilterResult {

    private String _id;
    private String _packageName;
    private String _type;
    private String _name;
    private String _appName;
    private int _iconResId;
    private String _email;
    private String _appPackageName;

    public String getId() {
        return _id;
    }

    /**
     * Joins the package name and the name with an underscore, so "a.b" and "me" give "a.b_me"; a
     * null part is printed as "null".
     */
    public String getKey(){
        return String.format("%s_%s", _packageName, _name);
    }

    public String getAppName() {
        return _appName;
    }

    public String getEmail() {
        return _email;
    }

    public int getIconResId() {
        return _iconResId;
    }

    public String getName() {
        return _name;
    }

    public String getPackageName() {
        return _packageName;
    }

    public String getType() {
        return _type;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setAppName(String appName) {
        _appName = appName;
    }

    public void setEmail(String email) {
        _email = email;
    }

    public void setIconResId(int iconResId) {
        _iconResId = iconResId;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setPackageName(String packageName) {
        _packageName = packageName;
    }

    public void setType(String type) {
        _type = type;
    }

    public String getAppPackageName() {
        return _appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        _appPackageName = appPackageName;
    }

    /**
     * Subtitle and title show the name and the type, read from this class's own fields.
     */
    @Override
    public String getSubtitle() {
        return getName();
    }

    @Override
    public String getTitle() {
        return getType();
    }
}
