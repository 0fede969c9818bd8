package com.milavio.logic;

import com.milavio.data.ConfigurationFile;
import com.milavio.utils.FilesUtils;

/**
 * The free version's merge limit. Merges done are counted in the preferences, and a merge is
 * allowed only while it fits in the merges left.
 */
public class ConfigurationLogic {

    private static final int MAX_FREE_MERGES = 10;
    private static final String FREE_MERGES_DONE = "free_merges_done";
    private static ConfigurationLogic instance;
    private final ConfigurationFile configuration = new ConfigurationFile();

    private ConfigurationLogic() {
        configuration.setMaxFreeMerges(MAX_FREE_MERGES);
    }

    public static ConfigurationLogic getInstance() {
        if (instance == null) {
            instance = new ConfigurationLogic();
        }
        return instance;
    }

    public int getFreeMergeLeftCount() {
        int left = configuration.getMaxFreeMerges() - FilesUtils.getIntFromPreferences(FREE_MERGES_DONE, 0);
        return Math.max(left, 0);
    }

    public boolean canFreeMerge(int mergesCount) {
        return mergesCount <= getFreeMergeLeftCount();
    }

    // Called with the number of merged contacts each merge writes.
    public void addMerges(int mergesCount) {
        FilesUtils.saveToPreferences(FREE_MERGES_DONE, FilesUtils.getIntFromPreferences(FREE_MERGES_DONE, 0) + mergesCount);
    }
}
