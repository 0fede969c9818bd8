/*
 * Values a SimplerTask stores as its type; SimplerTaskComparator never reads them.
 */
package com.milavio.data.tasks;

public enum SimplerTaskType {

    FAVORITES,
    ORGANIZATION,
    SECTIONS,
    INDEX,
    CONFIGURATION,
    REFRESH_CONTACTS_LIST,

    PHOTOS_VERSIONS,
    PHONE_NUMBERS_TO_IDS,
}
