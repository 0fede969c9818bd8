/*
 * Singleton that looks up caller names and spam flags for phone numbers and keeps the results in
 * an in-memory map. The map is loaded lazily from the database interactor and written back
 * whenever new results arrive. runCallerIdOnNumbers filters out numbers that already have a fresh
 * cache entry, then sends the rest in one JSON POST on a background thread. The parsed callers are
 * stored through saveCallers, and the listener is notified on the main thread. The enabled flags
 * are computed lazily from user, opt-in and settings state, and each overlay view is reused;
 * showing either overlay dismisses the other.
 */
package com.milavio.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.domain.features.caller_id.CallerIdInteractor;
import com.milavio.domain.features.caller_id.models.Caller;
import com.milavio.events.CallerIdEvent;
import com.milavio.interfaces.CheckCallerNameListener;
import com.milavio.ui.views.CallSummaryView;
import com.milavio.ui.views.IncomingCallerView;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.JSONUtils;
import com.milavio.utils.OkHttpUtils;
import com.milavio.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

public class CallerIdLogic extends BaseLogic {

    /**
     * Request context codes, sent as the "context" field of the server request body.
     */
    public static final int REQUEST_CONTEXT_PHONE_TRIGGER = 0;
    public static final int REQUEST_CONTEXT_CALL_LOG = 1;
    public static final int REQUEST_CONTEXT_SEARCH = 2;
    public static final int REQUEST_CONTEXT_CLIPBOARD = 3;

    /**
     * Created by getInstance on first use; killLogic clears it, so the next getInstance builds a
     * fresh object that re-reads the cache lifetime and the database.
     */
    private static CallerIdLogic instance;

    private final Lazy<CallerIdInteractor> callerIdInteractor = KoinJavaComponent.inject(CallerIdInteractor.class);
    private IncomingCallerView incomingCallerView;
    private CallSummaryView callSummaryView;
    /**
     * Number to Caller cache, null until loadCallersFromDatabase runs; keys are numbers as passed
     * in, plus "+"-prefixed phones returned by the server.
     */
    private HashMap<String, Caller> callers;
    /**
     * Boxed so that null means "not read yet"; the matching getters fill them on first use and
     * keep the value until refreshed or set.
     */
    private Boolean callerIdEnabled, callSummaryViewEnabled, callerIdOnCopyEnabled;
    /**
     * Guards runCallerIdOnCallLog against overlapping runs; it is cleared when a run completes or
     * when caller ID turns out to be disabled.
     */
    private boolean callLogRunning;
    /**
     * Measured in whole days and compared against entry age in getCallerFromCache.
     */
    private int callerIdCacheLifetime;
    private String addressBookCountryCode;

    private CallerIdLogic() {
        callerIdCacheLifetime = (int) RemoteConfigLogic.getInstance().getCallerIdCacheLifetime();
        loadCallersFromDatabase();
    }

    /**
     * Caller ID needs all three at once: a user token, the opt-in preference and the
     * show-unknown-callers setting.
     */
    public static boolean checkCallerIdEnabledValues() {
        return UserManager.Companion.getInstance().hasToken()
            && OptOutLogic.getInstance().readOptInPref()
                && SettingsLogic.getInstance().getShowUnknownCallers();
    }

    public static CallerIdLogic getInstance() {
        if (instance == null) {
            instance = new CallerIdLogic();
        }
        return instance;
    }

    /**
     * Returns true only when at least one result entry reports success; a missing token, no
     * non-empty numbers, or any exception (network, JSON, bad index) gives false. Unsuccessful
     * entries are still cached with no name.
     */
    private boolean fetchCallerIdsFromServer(Context context, ArrayList<String> numbers, int requestContext) {
        Log.d("CallerIdLogic", "getCallersIdFromServer");
        boolean success = false;
        String token = UserManager.Companion.getInstance().getToken();
        if (token == null)
            return false;
        try {
            JSONObject body = new JSONObject();

            JSONArray jsonArray = new JSONArray();
            // The index sent is the position in the given list, so skipped empty numbers leave
            // gaps and the response index maps straight back through numbers.get.
            for (int i = 0; i < numbers.size(); i++) {
                String number = numbers.get(i);
                if (number == null || number.isEmpty()) {
                    continue;
                }
                JSONObject phoneObject = new JSONObject();
                phoneObject.put("index", i);
                phoneObject.put("number", number);
                jsonArray.put(phoneObject);
            }
            if (jsonArray.length() == 0) {
                return false;
            }
            body.put("phone_numbers", jsonArray);
            body.put("context", requestContext);
            body.put("sim_country_code", SettingsLogic.getInstance().getCurrentCountryIso(context));
            body.put("address_book_country_code", getAddressBookCountryCode(context));
            body.put("app_name", PackageLogic.getInstance().getAppName(context));
            body.put("app_version", SettingsLogic.getInstance().getSimplerVersion(context));

            String url = UrlUtils.getCallerIdUrl();
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(OkHttpUtils.getLoggingInterceptor())
                    .build();

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(mediaType, body.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("ClientAppKey", "CLIENT_APP_KEY_PLACEHOLDER")
                    .addHeader("Authorization", "bearer " + token)
                    .post(requestBody)
                    .build();

            // Synchronous call, so this method must run off the main thread; runCallerIdOnNumbers
            // calls it from doInBackground.
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            String responseBody = response.body().string();

            Logger.d("Response: " + responseBody);

            HashMap<String, Caller> results = new HashMap<>();

            JSONObject jsonObject = new JSONObject(responseBody);
            JSONArray results_array = JSONUtils.getJsonArray(jsonObject, "result");
            if (results_array != null) {
                for (int i = 0; i < results_array.length(); i++) {
                    JSONObject object = (JSONObject) results_array.get(i);
                    // An index outside the list throws here, which lands in the catch below and
                    // returns false before anything is saved.
                    String number = numbers.get(JSONUtils.getIntValue(object, "index"));
                    if (JSONUtils.getBooleanValue(object, "success")) {
                        String phone = JSONUtils.getStringValue(object, "phone");
                        String fullName = JSONUtils.getStringValue(object, "full_name");
                        boolean isSpam = JSONUtils.getBooleanValue(object, "spam");
                        // Only a non-empty name marks the caller as known; getCallerNameFromCache
                        // returns names only for such entries.
                        boolean existOnServer = fullName != null && !fullName.isEmpty();
                        results.put(number, new Caller(number, fullName, isSpam, existOnServer));
                        // When the server's phone differs from the queried number, the result is
                        // also stored under "+" plus that phone, so a later lookup in that form
                        // hits the cache. For example, query "0555" with phone "1555" stores keys
                        // "0555" and "+1555", both with number "0555".
                        if (!Objects.equals(phone, number)) {
                            results.put("+" + phone, new Caller(number, fullName, isSpam, existOnServer));
                        }
                        success = true;
                    } else {
                        // Failed lookups are cached as unknown, so they are not sent again until
                        // the cache lifetime passes.
                        results.put(number, new Caller(number, null, false, false));
                    }
                }
            }

            Logger.w("caller id: got : " + results.size() + " new caller ids numbers");
            // Runs even when success is false, so unknown entries are persisted too.
            saveCallers(results);

        } catch (Exception e) {
            Log.e("CallerIdLogic", "getCallersIdFromServer", e);
            return false;
        }
        return success;
    }

    /**
     * Keeps numbers without a fresh cache entry, duplicates included; because getCallerFromCache
     * returns null while caller ID is disabled, every number passes in that case.
     */
    private ArrayList<String> filterUncachedNumbers(ArrayList<String> numbers) {
        final ArrayList<String> filtered = new ArrayList<>();
        for (String number : numbers) {
            Caller caller = getCallerFromCache(number, System.currentTimeMillis()); //done on background,
            if (caller == null) {
                filtered.add(number);
            }
        }
        return filtered;
    }

    /**
     * After this runs the map is never null: a failed load leaves an empty map, and the load is
     * not retried for this instance.
     */
    private synchronized void loadCallersFromDatabase() {
        if (callers == null) {
            try {
                callers = callerIdInteractor.getValue().getAllCallers();
            } catch (Exception e) {
                Timber.e(e);
                callers = new HashMap<>();
            }
        }
    }

    /**
     * Merges into the shared map, skipping null or empty keys and null callers, with newer entries
     * replacing older ones. The whole map is then written back through updateCallers.
     */
    private synchronized void saveCallers(HashMap<String, Caller> newCallers) {
        Log.d("CallerIdLogic", "saveCallersToMap");
        if (newCallers == null || newCallers.isEmpty()) {
            return;
        }

        // Ensures the map exists even if a save happens before any read.
        loadCallersFromDatabase();
        for (Map.Entry<String, Caller> mapEntry : newCallers.entrySet()) {
            String number = mapEntry.getKey();
            Caller caller = mapEntry.getValue();
            if (number != null && !number.isEmpty() && caller != null) {
                callers.put(number, caller);
            }
        }

        callerIdInteractor.getValue().updateCallers(callers);
    }

    /**
     * Cached for the life of the instance once non-null; a null result is looked up again on the
     * next call.
     */
    private String getAddressBookCountryCode(Context context) {
        if (addressBookCountryCode == null) {
            addressBookCountryCode = CallLogLogic.getInstance().getAddressBookCountryCode(context);
        }
        return addressBookCountryCode;
    }

    public void dismissCallSummaryView() {
        if (callSummaryView != null) {
            callSummaryView.dismiss();
        }
    }

    public void dismissIncomingCallerView() {
        if (incomingCallerView != null) {
            incomingCallerView.dismiss();
        }
    }

    /**
     * Returns an entry only while caller ID is enabled and its age in whole days is below the
     * lifetime. With a lifetime of 7, an entry 6.9 days old gives toDays 6 and is returned, while
     * one 7.2 days old gives 7 and yields null; a lifetime of 0 never returns anything.
     */
    public synchronized Caller getCallerFromCache(String number, long now) {
        if (!isCallerIdEnabled()) {
            return null;
        }
        loadCallersFromDatabase();
        Caller caller = callers.get(number);
        if (caller == null) {
            return null;
        }

        long diff = now - caller.getDate();
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        if (callerIdCacheLifetime > days) {
            return caller;
        }
        return null;
    }

    /**
     * Unlike getCallerFromCache, this applies no age check.
     */
    public synchronized String getCallerNameFromCache(String number) {
        if (!isCallerIdEnabled()) {
            return null;
        }
        loadCallersFromDatabase();
        Caller caller = callers.get(number);
        if (caller != null
                && caller.isExistOnServer()) {
            return caller.getName();
        }
        return null;
    }

    /**
     * Read from settings once; later setting changes reach this object only through
     * setCallSummaryViewEnabled.
     */
    public Boolean isCallSummaryViewEnabled() {
        if (callSummaryViewEnabled == null) {
            callSummaryViewEnabled = SettingsLogic.getInstance().getShowCallerDetailsWhenFinish();
        }
        return callSummaryViewEnabled;
    }

    public Boolean isCallerIdEnabled() {
        if (callerIdEnabled == null) {
            callerIdEnabled = checkCallerIdEnabledValues();
        }
        return callerIdEnabled;
    }

    public Boolean isCallerIdOnCopyEnabled() {
        if (callerIdOnCopyEnabled == null) {
            callerIdOnCopyEnabled = SettingsLogic.getInstance().getCallerIdCopyClipboard();
        }
        return callerIdOnCopyEnabled;
    }

    /**
     * Only the static reference is cleared; views shown by the old instance are not dismissed
     * here.
     */
    @Override
    public void killLogic() {
        instance = null;
    }

    /**
     * isCallerIdEnabled keeps its first answer, so this must be called after login, opt-in or
     * setting changes for them to take effect.
     */
    public void refreshCallerIdEnabled() {
        callerIdEnabled = checkCallerIdEnabledValues();
        Log.d("CallerIdLogic", "refreshCallerIdEnabled  _callerIdEnabled: " + callerIdEnabled);
    }

    /**
     * Starts a call-log lookup unless one is already running, and posts a CallerIdEvent on the
     * event bus when it finishes.
     */
    public void runCallerIdOnCallLog(final Context context, HashSet<String> numbersSet) {
        Log.d("CallerIdLogic", "runCallerIdOnCallLog");
        // Resetting the flag while disabled keeps a stale running state from blocking a later
        // enabled run.
        if (!getInstance().isCallerIdEnabled()) {
            callLogRunning = false;
            return;
        } else if (callLogRunning) {
            return;
        }
        callLogRunning = true;
        runCallerIdOnNumbers(context, new ArrayList<>(numbersSet), REQUEST_CONTEXT_CALL_LOG, new CheckCallerNameListener() {
            @Override
            public void onCompleted() {
                callLogRunning = false;
                EventBus.getDefault().post(new CallerIdEvent());
            }
        });
    }

    /**
     * The listener runs on the main thread after the background work, or immediately on the
     * calling thread when caller ID is disabled; the success value is not passed to it.
     */
    public void runCallerIdOnNumbers(final Context context, final ArrayList<String> numbers, final int requestContext, final CheckCallerNameListener listener) {

        if (!getInstance().isCallerIdEnabled()) {
            if (listener != null) {
                listener.onCompleted();
            }
            return;
        }

        new AsyncTask() {
            @Override
            protected Boolean doInBackground(Object... params) {
                ArrayList<String> uncachedNumbers = filterUncachedNumbers(numbers); //done on background
                if (uncachedNumbers.isEmpty()) {
                    Logger.d("all caller id numbers found on cache");
                    // All numbers cached counts as success without any network call.
                    return true;
                } else {
                    Logger.w("run caller id server check...");
                    return fetchCallerIdsFromServer(context, uncachedNumbers, requestContext);
                }
            }

            // The listener is notified whether the lookup succeeded or not.
            protected void onResult(Boolean success) {
                super.onPostExecute(success);
                if (listener != null) {
                    listener.onCompleted();
                }
            }

            // The task is raw, so the result arrives as Object and is cast back to Boolean.
            @Override
            protected void onPostExecute(Object result) {
                onResult((Boolean) result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setCallSummaryViewEnabled(Boolean enabled) {
        callSummaryViewEnabled = enabled;
    }

    public void setCallerIdOnCopyEnabled(Boolean enabled) {
        callerIdOnCopyEnabled = enabled;
    }

    /**
     * Counts calls in preferences while the love dialog is allowed; every fifth call returns true,
     * records the dialog-appearance values and resets the count. A stored 4 becomes 5, returns
     * true and saves 0; a stored 2 saves 3 and returns false. Calls made while the dialog is not
     * allowed do not advance the counter.
     */
    public boolean shouldShowCallerIdRate() {
        RateLogic rateLogic = RateLogic.getInstance();
        if (!rateLogic.canShowLoveDialog()) {
            return false;
        }
        int counter = FilesUtils.getIntFromPreferences("caller_id_rate_counter", 0);
        boolean shouldShow = false;
        counter++;
        if (counter == 5) {
            rateLogic.saveValuesOnLoveDialogAppear();
            shouldShow = true;
            counter = 0;
        }
        FilesUtils.saveToPreferences("caller_id_rate_counter", counter);
        return shouldShow;
    }

    /**
     * Does nothing when caller ID is disabled; an interval of zero or less leaves the view open
     * until it is dismissed.
     */
    public void showCallSummaryView(Context context, String callerName, String number, int callType, long autoDismissInterval) {
        if (isCallerIdEnabled()) {
            dismissIncomingCallerView();
            if (callSummaryView == null) {
                callSummaryView = new CallSummaryView(context);
            }
            callSummaryView.show(callerName, number, callType);
            if (autoDismissInterval > 0) {
                callSummaryView.setAutoDismissTimer(autoDismissInterval);
            }
        }
    }

    public void showClipBoardCallerId(Context context, String callerName, String number) {
        // Clipboard lookups use call type 2 and dismiss automatically after 5 seconds.
        showCallSummaryView(context, callerName, number, 2, TimeUnit.SECONDS.toMillis(5));
    }

    /**
     * Unlike showCallSummaryView, this does not check whether caller ID is enabled; the caller
     * must be non-null because its name and spam flag are read.
     */
    public void showIncomingCallerView(Context context, Caller caller, String contactNumber, boolean autoDismissEnabled) {
        dismissCallSummaryView();
        if (incomingCallerView == null) {
            incomingCallerView = new IncomingCallerView(context);
        }
        incomingCallerView.show(caller.getName(), contactNumber, caller.isSpam());
        if (autoDismissEnabled) {
            incomingCallerView.autoDismiss(TimeUnit.SECONDS.toMillis(10));
        }
    }

    public void showLoveDialogOnSaveCallerId(final Context context) {
        if (!RateLogic.getInstance().canShowLoveDialog()) {
            return;
        }
        final String message = String.format(context.getString(R.string.s_just_identified_the_caller_for_you),
                context.getString(R.string.Simpler_dialer));
        // A no-argument Handler binds to the current thread's looper, so this must be called on a
        // looper thread; the dialog appears after 2 seconds, and failures are only printed.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    RateLogic.getInstance().showLoveDialog(context, message, "save_caller_id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }
}
