package com.milavio.comparator;

import java.util.Comparator;

/**
 * Longest note first, so that a merge that skips notes already contained in the text keeps the
 * longer note and drops the shorter ones inside it.
 */
public class NotesComparator implements Comparator<String> {

    @Override
    public int compare(String note1, String note2) {
        return Integer.compare(note2.length(), note1.length());
    }
}
