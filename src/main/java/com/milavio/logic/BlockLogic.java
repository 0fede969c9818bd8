package com.milavio.logic;

import android.telephony.PhoneNumberUtils;

import com.milavio.utils.Consts;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;

import java.util.LinkedHashSet;

/**
 * The numbers the user blocked, kept in FilesUtils' blocked numbers file. Numbers are compared with
 * PhoneNumberUtils.compare, so formatting and a country prefix do not matter.
 */
public class BlockLogic {

    private static BlockLogic instance;
    private LinkedHashSet<String> blockedNumbers;

    private BlockLogic() {
        blockedNumbers = (LinkedHashSet<String>) FilesUtils.loadBlockedNumbersFromFile();
        if (blockedNumbers == null) {
            blockedNumbers = new LinkedHashSet<>();
        }
    }

    public static BlockLogic getInstance() {
        if (instance == null) {
            instance = new BlockLogic();
        }
        return instance;
    }

    private String findBlocked(String number) {
        for (String blocked : blockedNumbers) {
            if (PhoneNumberUtils.compare(blocked, number)) {
                return blocked;
            }
        }
        return null;
    }

    public synchronized boolean isBlocked(String number) {
        return findBlocked(number) != null;
    }

    // A call from outside the contacts is also blocked while anonymous calls are blocked.
    public boolean isBlocked(String number, boolean isContact) {
        return isBlocked(number) || (!isContact && FilesUtils.getBooleanFromPreferences(Consts.Preferences.BLOCK_ANONYMOUS_CALLS, false));
    }

    public synchronized void blockNumber(String number) {
        if (findBlocked(number) == null) {
            blockedNumbers.add(StringsUtils.normalizePhoneNumber(number));
            FilesUtils.saveBlockedNumbersToFile(blockedNumbers);
        }
    }

    public synchronized void unblockNumber(String number) {
        String blocked;
        while ((blocked = findBlocked(number)) != null) {
            blockedNumbers.remove(blocked);
        }
        FilesUtils.saveBlockedNumbersToFile(blockedNumbers);
    }
}
