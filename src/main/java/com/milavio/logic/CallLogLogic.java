/*
 * Reads and changes the Android call log and contacts providers for a call-log screen, through a
 * lazily created singleton. getGroupedCallsFromDB walks a call-log cursor and folds runs of calls
 * from the same number into GroupedCallLogs. For the whole log it also hands numbers with no
 * cached caller name to CallerIdLogic and saves the result to file. Other methods resolve a number
 * to a contact, find and cache the address book's most common region, mark calls as read, delete
 * entries and open the system call-log app. killLogic drops the instance, so the next getInstance
 * starts with an empty visibleIds cache.
 */
package com.milavio.logic;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.milavio.R;
import com.milavio.domain.features.call_log.models.CallLogContact;
import com.milavio.domain.features.call_log.models.CallLogData;
import com.milavio.domain.features.call_log.models.GroupedCallLogs;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CallLogLogic extends BaseLogic {

    public static final int CALL_LOG_QUERY_LIMIT = 250;

    public final static int DEFAULT_NATIVE_CALL_LOG_TIME_DELAY = 300;

    /**
     * Created on the first getInstance call and cleared by killLogic.
     */
    private static CallLogLogic instance;

    /**
     * Stays null until the first getVisibleIds call, then is never reloaded for this instance. It
     * is empty when all contacts are displayed or when loading failed.
     */
    private HashSet<Long> visibleIds;

    /**
     * Builds a group header from the call that opens the group; subtitle and phone type both take
     * the phone type. The caller still has to add the call itself with addCallLog.
     */
    private GroupedCallLogs toGroupedCallLogs(CallLogData callLogData) {
        GroupedCallLogs result = new GroupedCallLogs();
        result.setTitle(callLogData.getContactName());
        result.setSubtitle(callLogData.getPhoneType());
        result.setContactId(callLogData.getContactId());
        result.setHasPhoto(callLogData.hasPhoto());
        result.setPhoneType(callLogData.getPhoneType());
        result.setPhoneNumber(callLogData.getPhoneNumber());
        return result;
    }

    /**
     * When the setting shows all contacts, no filtering set is built. Otherwise column 0 of the
     * contacts-list cursor is read as the contact id. Any failure gives an empty set, which looks
     * the same as having no contacts.
     */
    private HashSet<Long> loadVisibleContactIds(Context context) {
        if (SettingsLogic.getInstance().shouldDisplayAllContacts())
            return new HashSet<>();

        HashSet<Long> result = new HashSet<>();
        Cursor visibleContactsCursor = null;
        try {
            visibleContactsCursor = QueryLogic.getInstance().getContactsListFragmentCursor(context, null);
            while (visibleContactsCursor.moveToNext()) {
                long contactId = visibleContactsCursor.getLong(0);
                result.add(contactId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new HashSet<>();
        } finally {
            if (visibleContactsCursor != null)
                visibleContactsCursor.close();
        }

        return result;
    }

    /**
     * Collects the raw NUMBER strings of every phone data row. The set only removes identical
     * strings, so one number stored in two formats counts twice. A null cursor makes moveToNext
     * throw, and that is caught and turned into an empty set.
     */
    private HashSet<String> loadContactPhoneNumbers(Context context) {
        HashSet<String> result = new HashSet<>();
        Cursor phoneNumbersCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
            String selection = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            phoneNumbersCursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (phoneNumbersCursor.moveToNext()) {
                String number = phoneNumbersCursor.getString(0);
                result.add(number);
            }
        } catch (Exception e) {
            return new HashSet<>();
        } finally {
            if (phoneNumbersCursor != null)
                phoneNumbersCursor.close();
        }
        return result;
    }

    /**
     * Lazily creates the shared instance; after killLogic a new one is built here.
     */
    public static CallLogLogic getInstance() {
        if (instance == null)
            instance = new CallLogLogic();

        return instance;
    }

    /**
     * Marks every call-log row (null selection) as not new and read. Without WRITE_CALL_LOG it
     * returns quietly and changes nothing.
     */
    public void clearNewCallsFromDataBase(Context context) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NEW, 0);
        values.put(CallLog.Calls.IS_READ, 1);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            context.getContentResolver().update(CallLog.Calls.CONTENT_URI, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry is a URI string whose last path segment is the row id, for example ".../calls/42"
     * deletes _ID 42. parseId throws on a non-numeric segment, which is not caught, so later ids
     * in the array are then left undeleted.
     */
    public void deleteCallLogs(Context context, String[] callIds) {
        if (!PermissionUtils.hasPhonePermissions(context))
            return;

        for (String callId : callIds) {
            Uri uri = Uri.parse(callId);
            context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
        }
    }

    /**
     * Returns the region code that most contact numbers belong to, and caches it in preferences
     * after the first computation.
     */
    public String getAddressBookCountryCode(Context context) {
        String prefCountryKey = FilesUtils.getStringFromPreferences("address_book_country_key", null);
        // An empty cached value is treated as missing, so an empty result from an earlier run is
        // computed again on every call.
        if (prefCountryKey != null && !prefCountryKey.isEmpty()) {
            return prefCountryKey;
        }

        HashMap<String, Integer> countryToCountMap = new HashMap<>();
        HashSet<String> contactNumbers = loadContactPhoneNumbers(context);

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        for (String phoneNumber : contactNumbers) {
            try {
                // With an empty default region, only numbers written in international form
                // (leading +) can be parsed. Others throw and are skipped, so they don't take part
                // in the count.
                Phonenumber.PhoneNumber parsedNumber = phoneNumberUtil.parse(phoneNumber, "");
                // The region the library returns is counted as is, including its code for numbers
                // it can't place, so that code can win the count.
                String country = phoneNumberUtil.getRegionCodeForNumber(parsedNumber);
                int previousValue = 0;
                if (countryToCountMap.containsKey(country)) {
                    previousValue = countryToCountMap.get(country);
                }
                countryToCountMap.put(country, previousValue + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Keeps the first region with a strictly higher count, so ties go to whichever comes first
        // in HashMap order. For example, {US=5, GB=3} gives "US". With no parsed numbers the
        // result stays "".
        int maxCount = -1;
        String maxCountry = "";

        for (Map.Entry<String, Integer> countryToNumberOfContacts : countryToCountMap.entrySet()) {
            int numberOfContacts = countryToNumberOfContacts.getValue();
            String country = countryToNumberOfContacts.getKey();

            if (maxCount < numberOfContacts) {
                maxCount = numberOfContacts;
                maxCountry = country;
            }
        }

        FilesUtils.saveToPreferences("address_book_country_key", maxCountry);
        return maxCountry;
    }

    /**
     * Looks the number up through PhoneLookup and reads only the first match, with columns in
     * projection order. Returns null when there is no match, the cursor is null, or the query
     * throws.
     */
    public CallLogContact getCallLogContact(Context context, String phoneNum) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNum));
        String[] projection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.TIMES_CONTACTED,
                ContactsContract.PhoneLookup.PHOTO_URI};
        Cursor phoneCursor = null;
        try {
            phoneCursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (phoneCursor != null && phoneCursor.moveToFirst()) {
                phoneCursor.moveToFirst();
                long id = phoneCursor.getLong(0);
                String displayName = phoneCursor.getString(1);
                int type = phoneCursor.getInt(2);
                String label = phoneCursor.getString(3);
                String phoneType = getPhoneTypeString(context, type, label);
                // TIMES_CONTACTED is passed on as the contact's count.
                int numOfContacts = phoneCursor.getInt(4);
                // A contact has a photo when its PHOTO_URI is non-null.
                boolean hasPhoto = phoneCursor.getString(5) != null;
                return new CallLogContact(id, displayName, phoneNum, phoneType, numOfContacts, hasPhoto);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (phoneCursor != null)
                phoneCursor.close();
        }
    }

    /**
     * contactId is passed as a string to the call-log query; 0 marks the full log, and only then
     * is the result saved to file and caller-id run. Returns null without phone permissions or
     * when the cursor is null, and an empty list on an empty cursor or on any exception.
     */
    public ArrayList<GroupedCallLogs> getGroupedCallsFromDB(Context context, long contactId) {
        if (!PermissionUtils.hasPhonePermissions(context))
            return null;

        ArrayList<GroupedCallLogs> result = new ArrayList<>();
        HashMap<String, CallLogData> blockedNumbers = new HashMap<>();
        HashSet<String> unknownIds = new HashSet<>();
        HashSet<Long> visibleIds = getVisibleIds(context);
        boolean shouldDisplayAllContacts = SettingsLogic.getInstance().shouldDisplayAllContacts();
        Cursor callLogsCursor = null;
        try {
            callLogsCursor = QueryLogic.getInstance().getCallLogsCursor(context, String.valueOf(contactId));
            if (callLogsCursor == null) {
                return null;
            } else if (callLogsCursor.getCount() == 0) {
                ArrayList<GroupedCallLogs> namesWithTimesList = new ArrayList<>();
                if (contactId == 0) {
                    FilesUtils.saveCallLogsToFile(namesWithTimesList);
                }
                return namesWithTimesList;
            }

            // These starting values, together with the result.isEmpty() check, make sure the first
            // row always opens a new group.
            String prevNumber = "";
            int prevDirectionCode = -100;

            while (callLogsCursor.moveToNext()) {
                // Columns are read by position: id, number, call type, date, duration.
                String id = callLogsCursor.getString(0);
                String phoneNumber = callLogsCursor.getString(1);
                int directionCode = callLogsCursor.getInt(2);
                long callDate = callLogsCursor.getLong(3);
                long callDuration = callLogsCursor.getLong(4);
                // The number is checked and queued before the "-2" replacement below, so the raw
                // value is what caller-id receives.
                if (CallerIdLogic.getInstance().getCallerNameFromCache(phoneNumber) == null) {
                    unknownIds.add(phoneNumber);
                }

                if ("-2".equals(phoneNumber)) {
                    phoneNumber = "";
                }

                // The original rejected or blocked state is kept on the record through setBlocked,
                // even after the direction is rewritten.
                boolean isDirectionBlocked = (CallLog.Calls.REJECTED_TYPE == directionCode || CallLog.Calls.BLOCKED_TYPE == directionCode);

                // Rejected and blocked calls are shown as missed calls
                if (isDirectionBlocked) {
                    directionCode = CallLog.Calls.MISSED_TYPE;
                }

                CallLogData callLogData = new CallLogData();
                callLogData.setId(id);
                callLogData.setPhoneNumber(phoneNumber);
                callLogData.setDirectionCode(directionCode);
                callLogData.setCallDate(callDate);
                callLogData.setCallDuration(callDuration);

                callLogData.setBlocked(isDirectionBlocked);

                GroupedCallLogs group;
                // PhoneNumberUtils.compare is a loose match, so differently formatted forms of one
                // number can join the same group. A same-number call continues the last group
                // unless its direction differs and either it or the previous call is missed. For
                // example, A in, A in, A missed, A missed, B out gives [A in, in], [A missed,
                // missed], [B out], while A out followed by A in stays one group.
                if (PhoneNumberUtils.compare(prevNumber, phoneNumber) && !result.isEmpty()) {
                    boolean isPrevCallAtAnchor = (CallLog.Calls.MISSED_TYPE == directionCode || CallLog.Calls.MISSED_TYPE == prevDirectionCode);
                    if (directionCode != prevDirectionCode && isPrevCallAtAnchor) {
                        group = toGroupedCallLogs(callLogData);
                        result.add(group);
                    } else {
                        group = result.get(result.size() - 1);
                    }
                } else {
                    group = toGroupedCallLogs(callLogData);
                    result.add(group);
                }

                group.addCallLog(callLogData);
                prevNumber = phoneNumber;
                // prevDirectionCode holds the direction after blocked calls were rewritten to
                // missed, so a blocked call groups like a missed one.
                prevDirectionCode = directionCode;
            }
            // For the full log, caller-id runs and the file is rewritten only when some number had
            // no cached name. Otherwise this call leaves the saved file as it was.
            if (contactId == 0 && !unknownIds.isEmpty()) {
                CallerIdLogic.getInstance().runCallerIdOnCallLog(context, unknownIds);
                FilesUtils.saveCallLogsToFile(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Partial results are discarded, and an empty list is returned instead.
            return new ArrayList<>();
        } finally {
            if (callLogsCursor != null)
                callLogsCursor.close();
        }
        return result;
    }

    /**
     * Maps a ContactsContract phone type to a localized string. TYPE_CUSTOM and every type not
     * listed use the label when it is non-empty, and the generic custom string otherwise. For
     * example, an unlisted type with a null label gives phone_type_custom.
     */
    public String getPhoneTypeString(Context context, int type, String label) {
        String result;

        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                result = context.getString(R.string.phone_type_home);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                result = context.getString(R.string.phone_type_mobile);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                result = context.getString(R.string.phone_type_work);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                result = context.getString(R.string.phone_type_fax_work);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                result = context.getString(R.string.phone_type_fax_home);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                result = context.getString(R.string.phone_type_pager);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                result = context.getString(R.string.phone_type_main);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                result = context.getString(R.string.phone_type_other);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                if (label != null && !label.isEmpty()) {
                    result = label;
                } else {
                    result = context.getString(R.string.phone_type_custom);
                }
                break;

            default:
                if (label != null && !label.isEmpty()) {
                    result = label;
                } else {
                    result = context.getString(R.string.phone_type_custom);
                }
                break;
        }

        return result;
    }

    /**
     * Loaded once per instance, so later changes to contacts or to the display setting are not
     * seen until killLogic.
     */
    public HashSet<Long> getVisibleIds(Context context) {
        if (visibleIds == null)
            visibleIds = loadVisibleContactIds(context);

        return visibleIds;
    }

    /**
     * True when the missed-calls query returns any rows; which calls count is decided by that
     * query. Exceptions from the query are not caught here.
     */
    public boolean hasNewMissedCallsInDataBase(Context context) {
        Cursor missedCallsCursor = null;
        try {
            missedCallsCursor = QueryLogic.getInstance().getMissedCallsCursor(context);
            if (missedCallsCursor != null && missedCallsCursor.getCount() > 0)
                return true;
            else
                return false;
        } finally {
            if (missedCallsCursor != null)
                missedCallsCursor.close();
        }
    }

    /**
     * True when PhoneLookup finds any contact. A failed lookup also gives false, because
     * getCallLogContact returns null on errors.
     */
    public boolean isNumberBelongsToContact(Context context, String phoneNumber) {
        return getCallLogContact(context, phoneNumber) != null;
    }

    @Override
    public void killLogic() {
        instance = null;
    }

    /**
     * Finds activities that can VIEW the calls directory type and takes the first one that belongs
     * to a system app. It launches that activity directly by component. When no system app
     * matches, nothing is started.
     */
    public void openNativeCallLogApp(Context context) {
        Intent dialIntent = new Intent();
        dialIntent.setAction(Intent.ACTION_VIEW);
        dialIntent.setType("vnd.android.cursor.dir/calls");

        PackageManager packageManager = context.getPackageManager();
        Intent openAppIntent = null;
        List<ResolveInfo> applications = packageManager.queryIntentActivities(dialIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo app : applications) {
            String packageName = app.activityInfo.packageName;

            try {
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                if (0 != (info.flags & ApplicationInfo.FLAG_SYSTEM)) {
                    ComponentName componentName = new ComponentName(app.activityInfo.applicationInfo.packageName, app.activityInfo.name);
                    // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity. The other
                    // flags keep the launched screen out of history and recents and skip the
                    // transition animation.
                    openAppIntent =
                            new Intent(Intent.ACTION_MAIN)
                                    .setType("vnd.android.cursor.dir/calls")
                                    .addCategory(Intent.CATEGORY_LAUNCHER)
                                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                    .setComponent(componentName);
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (openAppIntent != null) {
            try {
                context.startActivity(openAppIntent);
            } catch (Exception e) {
                // if the application can't be launched, it should just fail silently and do nothing
            }
        }
    }

    /**
     * Compares the first call of the list with the first call of the group by loose number match.
     * Both lists must be non-empty, otherwise get(0) throws.
     */
    public boolean shouldAppendDiffList(ArrayList<CallLogData> list, GroupedCallLogs group) {
        return PhoneNumberUtils.compare(list.get(0).getPhoneNumber(), group.getCallLogsList().get(0).getPhoneNumber());
    }
}
