/*
 * Settings-list row standing for one settings section, identified by an int code. Two parallel
 * switches turn that code into the section's icon drawable and title string. Adding a section
 * therefore needs a new constant plus a case in both methods, or it gets -1 from each.
 */
package com.milavio.ui.fragments.settings;

import com.milavio.R;

public class RecyclerSectionItem extends RecyclerItem {

    /**
     * Section codes run from 0 to 5, and only these values map to an icon and a title.
     */
    public static final int SECTION_TYPE_STYLE = 0;
    public static final int SECTION_TYPE_CALLER_ID = 1;
    public static final int SECTION_TYPE_CONTACTS_LIST = 2;
    public static final int SECTION_TYPE_DIALER = 3;
    public static final int SECTION_TYPE_DUPLICATES = 4;
    public static final int SECTION_TYPE_NOTIFICATIONS = 5;

    public int sectionType;

    public RecyclerSectionItem(int sectionType) {

        super(TYPE_SECTION);

        this.sectionType = sectionType;
    }

    /**
     * Maps sectionType to its drawable; for example, SECTION_TYPE_DIALER (3) yields the dialpad
     * icon.
     */
    public int getIconResId() {

        switch (sectionType) {

            case SECTION_TYPE_STYLE:

                return R.drawable.ic_palette_white_24dp;
            case SECTION_TYPE_CALLER_ID:

                return R.drawable.ic_search_white_24dp;
            case SECTION_TYPE_CONTACTS_LIST:

                return R.drawable.ic_person_white_24dp;
            case SECTION_TYPE_DIALER:

                return R.drawable.ic_dialpad_white_24dp;
            case SECTION_TYPE_DUPLICATES:

                return R.drawable.ic_action_merge;
            case SECTION_TYPE_NOTIFICATIONS:

                return R.drawable.ic_notifications_white_24dp;
            default:

                // Codes outside 0 to 5 return -1, which is not a valid resource id, so callers
                // must check for it before use.
                return -1;
        }
    }

    public int getTitleResId() {

        switch (sectionType) {

            case SECTION_TYPE_STYLE:

                return R.string.Style;
            case SECTION_TYPE_CALLER_ID:

                return R.string.Caller_Id;
            case SECTION_TYPE_CONTACTS_LIST:

                return R.string.Contact_List;
            case SECTION_TYPE_DIALER:

                return R.string.Dialer;
            case SECTION_TYPE_DUPLICATES:

                return R.string.Duplicates;
            case SECTION_TYPE_NOTIFICATIONS:

                return R.string.Notifications;
            default:

                // Same -1 fallback as getIconResId for unknown codes.
                return -1;
        }
    }
}
