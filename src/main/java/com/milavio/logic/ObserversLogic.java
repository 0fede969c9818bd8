/*
 * Registers, at most once each, a content observer on the call log, one on contacts and a
 * clipboard listener, and removes them again in killLogic. The two content observers are
 * registered only when PermissionUtils reports the needed permission, so calling init again after
 * a grant adds the missing ones. On each clipboard change, plain text that looks like a phone
 * number not found in contacts goes to a caller id lookup, and a found name is shown once the
 * lookup completes.
 */
package com.milavio.logic;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.milavio.application.SimplerApplication;
import com.milavio.domain.features.caller_id.models.Caller;
import com.milavio.interfaces.CheckCallerNameListener;
import com.milavio.services.CallLogObserver;
import com.milavio.services.ContactsObserver;
import com.milavio.utils.PermissionUtils;

import java.util.ArrayList;

public class ObserversLogic extends BaseLogic {

    private static ObserversLogic instance;

    /**
     * Each stays null until registered; the null checks keep repeated init calls from registering
     * anything twice.
     */
    private CallLogObserver callLogObserver;
    private ContactsObserver contactsObserver;
    private PrimaryClipListener clipboardListener;

    private ObserversLogic() {
    }

    public static ObserversLogic getInstance() {
        if (instance == null) {
            instance = new ObserversLogic();
        }
        return instance;
    }

    /**
     * Each register step skips what is already in place, so init can be called again to pick up
     * newly granted permissions.
     */
    public void init(Context context) {
        registerCallLogObserver(context);
        registerContactsObserver(context);
        registerClipboardListener(context);

        Logger.d("registered observers");
    }

    /**
     * Unregisters what init registered, so a later init does not add a second set.
     */
    @Override
    public void killLogic() {
        Context context = SimplerApplication.getContext();
        if (callLogObserver != null) {
            context.getContentResolver().unregisterContentObserver(callLogObserver);
        }
        if (contactsObserver != null) {
            context.getContentResolver().unregisterContentObserver(contactsObserver);
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboardListener != null) {
            clipboard.removePrimaryClipChangedListener(clipboardListener);
        }
        // The fields are not reset, but dropping the singleton means the next getInstance starts
        // with nothing registered.
        instance = null;
    }

    /*
    ###############
    # observers   #
    ###############
     */
    // register onChange call log observer
    private void registerCallLogObserver(Context context) {
        // Without the phone permission nothing is registered and the field stays null, so
        // notifyCallLogObserver does nothing.
        if (callLogObserver == null && PermissionUtils.hasPhonePermissions(context)) {
            // register call log observer
            callLogObserver = new CallLogObserver(null, context);
            // notifyForDescendants is false, so only changes to this exact URI trigger it, unlike
            // the contacts observer, which also hears changes below its URI.
            context.getContentResolver().registerContentObserver(CallLogObserver.CONTENT_URI, false, callLogObserver);
        }
    }

    private void registerClipboardListener(Context context) {
        if (clipboardListener == null) {
            // Gets a handle to the clipboard service, the application's one that killLogic reads.
            ClipboardManager clipboard = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboardListener = new PrimaryClipListener();
                clipboard.addPrimaryClipChangedListener(clipboardListener);
            }
        }
    }


    public void notifyCallLogObserver() {
        if (callLogObserver != null) {
            // Calls onChange directly on the caller's thread, outside any content resolver
            // notification.
            callLogObserver.onChange(true);
        }
    }


    private void registerContactsObserver(Context context) {
        if (contactsObserver == null && PermissionUtils.hasContactsPermissions(context)) {
            contactsObserver = new ContactsObserver(null);
            context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        }
    }


    //Listens for clipboard changes. If the copied text is a valid number that doesn't belong to a contact, it
    //runs a caller id lookup on it and presents the suggested name.
    private class PrimaryClipListener implements ClipboardManager.OnPrimaryClipChangedListener {
        @Override
        public void onPrimaryClipChanged() {
            checkClipboardNumber();
        }
    }


    private void checkClipboardNumber() {
        // Does nothing unless the user has a token and caller id on copy is enabled.
        if (UserManager.Companion.getInstance().hasToken() && CallerIdLogic.getInstance().isCallerIdOnCopyEnabled()) {
            String textToSearch = "";
            ClipboardManager clipboard = (ClipboardManager) SimplerApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.hasPrimaryClip()) {

                ClipData primaryClip = clipboard.getPrimaryClip();
                // Only the first item of a plain-text clip is examined.
                if (primaryClip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                        primaryClip.getItemCount() != 0) {
                    ClipData.Item item = primaryClip.getItemAt(0);
                    if (item != null) {
                        CharSequence text = item.getText();
                        if (text != null) {
                            textToSearch = text.toString();
                            // Only spaces are removed, so "050 123 4567" becomes "0501234567"
                            // before the number check; other separators stay.
                            textToSearch = textToSearch.replace(" ", "");
                            if (!textToSearch.isEmpty() && PhoneNumberUtils.isGlobalPhoneNumber(textToSearch)) {
                                // Numbers that already belong to a contact skip the lookup.
                                boolean isInContacts = CallLogLogic.getInstance().isNumberBelongsToContact(SimplerApplication.getContext(), textToSearch);
                                if (!isInContacts) {
                                    lookupClipboardCaller(textToSearch);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    //Runs the caller id lookup; the listener shows the cached caller name once the lookup completes
    private void lookupClipboardCaller(String textToSearch) {
        Log.d("ObserversLogic", "runCallerIdCheck");
        final String number = textToSearch;
        CheckCallerNameListener callerNameListener = new CheckCallerNameListener() {
            @Override
            public void onCompleted() {
                // Reads the result from the cache using the current time rather than from the
                // lookup itself; a null caller or an empty name shows nothing.
                Caller caller = CallerIdLogic.getInstance().getCallerFromCache(number, System.currentTimeMillis());
                if (caller != null) {
                    String name = caller.getName();
                    if (name != null && !name.isEmpty()){
                        CallerIdLogic.getInstance().showClipBoardCallerId(SimplerApplication.getContext(), name, number);
                    }
                }
            }
        };

        ArrayList<String> numbers = new ArrayList<>();
        numbers.add(number);
        CallerIdLogic callerIdLogic = CallerIdLogic.getInstance();
        // The lookup takes a list, so the single number is wrapped in one.
        callerIdLogic.runCallerIdOnNumbers(SimplerApplication.getContext(), numbers, 3, callerNameListener);
    }
}
