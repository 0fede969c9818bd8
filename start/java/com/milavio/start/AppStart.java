package com.milavio.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;

import com.milavio.TestContacts;
import com.milavio.TestGoogleAccount;
import com.milavio.TestPlayServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as a launcher would (the README's start command, not a test):
 * the Application from the manifest, then the manifest's launcher activity, following the screens
 * that it starts; then plays the steps given in the system property start.steps (separated by "|")
 * as a user would; prints each screen with its texts and writes a PNG of the last one.
 * Steps:
 *   Some text       click the visible view (or Compose node) showing this text or content description,
 *                   exact match first, else one that contains it; views laid over other apps, then
 *                   open popup windows (a popup menu), then open dialogs are searched first
 *   long:Some text  long-press the view (or list row) showing this text
 *   id:name         click the view with the id R.id.name
 *   menu:x          choose the options-menu item whose id name or title is x
 *   type:name=text  type text into the EditText with the id R.id.name
 *   allow | deny    answer the system screen the app opened and that waits for an answer, as the user
 *                   there would (the dialer role, draw over other apps, notification access), then
 *                   return to the app; with none waiting, answer the last runtime-permission request
 *   back            press back (cancels an open dialog first; leaves a waiting system screen unanswered)
 *   scroll          swipe the screen's scrollable views up by a screen, to the rows below
 *   notice:text     tap the notification action (button) whose title contains this text, else the
 *                   notification whose title or text contains it
 *   contact:Name/phone/email/company  a contact made on the device (empty or missing parts are left out)
 *   call:number/type  a call in the device's call log (type missed, in or out)
 *   ring:number     the phone rings with a call from number; hangup: it stops ringing unanswered
 *                   (the device logs it as a missed call); a call that the app ends is logged as
 *                   rejected and the phone goes idle. While the app is the default phone app, the
 *                   call also reaches its InCallService; answering it there makes the phone
 *                   off-hook, and hangup then ends the answered call (logged as incoming)
 *   answer          the ringing call is answered on the device (the phone goes off-hook)
 *   uncontact:Name  the contact with this name is deleted from the device (as by another app)
 *   contacts        prints the names of the device's contacts (as another app would read them)
 *   wait            lets the app's work run a while longer before the screen is printed
 * New notifications, the latest toast and the views the app lays over other apps are printed with each screen;
 * the services that the app starts are run and printed as they start.
 * The device's contacts provider is the tests' TestContacts, since Robolectric has none; the device
 * is signed in to TestGoogleAccount's Google account, has TestPlayServices and offers the dialer role.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = AppStart.DeviceTelecom.class)
public class AppStart {
    private android.app.Application app;
    private TestContacts contacts;
    private final Deque<Screen> stack = new ArrayDeque<>();
    private final java.util.Set<android.app.Notification> notified = new java.util.HashSet<>();
    private String ringing;
    private android.widget.Toast toasted;
    private Intent asked; // a system screen the app opened that waits for the user's answer
    private int askedCode;
    private android.telecom.InCallService inCall; // the default phone app's, bound for its calls
    private android.telecom.Call call; // the call it holds
    private boolean offHook; // the ringing call was answered

    /** The device's telecom: a call that the app ends (endCall) stops ringing. */
    @org.robolectric.annotation.Implements(android.telecom.TelecomManager.class)
    public static class DeviceTelecom extends org.robolectric.shadows.ShadowTelecomManager {
        static boolean ended;

        @org.robolectric.annotation.Implementation
        @Override
        public boolean endCall() {
            ended = true;
            return true;
        }
    }

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app's process is named after its package, as a device's package manager records it
        // (Robolectric leaves it out, and WorkManager then runs no work in this process)
        app.getApplicationInfo().processName = app.getPackageName();
        // frames follow the clock that each step advances (endless animations would never let it idle)
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contacts = Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.CallLog.AUTHORITY, contacts); // its call log too
        // the device is signed in to a Google account (TestGoogleAccount answers for it)
        Shadows.shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account(TestGoogleAccount.EMAIL, "com.google"));
        // Play services answers the app's push-token request
        TestPlayServices.install(app);
        // a phone offers the dialer role to an app that asks for it
        Shadows.shadowOf(app.getSystemService(android.app.role.RoleManager.class)).addAvailableRole(android.app.role.RoleManager.ROLE_DIALER);
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        android.content.pm.ActivityInfo launcher = launchers.get(0).activityInfo;
        // the launcher is an alias of the app type's main screen
        open(launch.setClassName(app, launcher.targetActivity != null ? launcher.targetActivity : launcher.name), -1);
        follow();
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
            System.out.println("\n== Step: " + step);
            play(step);
            follow();
        }
        Activity activity = current();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }

    /** A screen on the back stack, with the request code it was started for (-1: none). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private Activity current() {
        return stack.peek().controller.get();
    }

    private void open(Intent intent, int requestCode) throws Exception {
        System.out.println("Starting: " + intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            stack.peek().controller.pause().stop();
        }
        // a new task in place of the app's task: the system ends the screens it held
        while ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !stack.isEmpty()) {
            Screen cleared = stack.pop();
            cleared.controller.destroy();
            System.out.println("Closed: " + cleared.controller.get().getClass().getName());
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(new Screen(Robolectric.buildActivity(type, intent).setup(), requestCode));
    }

    /** Lets the app's work run, opens the screens it started, closes the ones it finished; prints the screen. */
    private void follow() throws Exception {
        for (int round = 0; round < 10; round++) {
            for (int i = 0; i < 15; i++) {
                try {
                    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
                } catch (NullPointerException e) {
                    // Robolectric's recreate (a new theme or language) gives the new window focus
                    // before the paused Choreographer has drawn it; its frame comes with the clock
                    if (!e.getStackTrace()[1].getMethodName().equals("windowFocusChanged")) {
                        throw e;
                    }
                    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
                    stack.peek().controller.windowFocusChanged(true);
                }
                Thread.sleep(40);
            }
            boolean changed = false;
            if (DeviceTelecom.ended && ringing != null) {
                DeviceTelecom.ended = false;
                System.out.println("Phone: the app ended the call from " + ringing);
                callEnded(android.provider.CallLog.Calls.REJECTED_TYPE);
                changed = true;
            }
            Intent next;
            while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
                ShadowActivity.IntentForResult forResult = Shadows.shadowOf(current()).peekNextStartedActivityForResult();
                int code = -1;
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    code = Shadows.shadowOf(current()).getNextStartedActivityForResult().requestCode;
                }
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("Asks the system for: " + next);
                    if (SYSTEM_SCREENS.contains(next.getAction())) { // its screen covers the app until answered
                        asked = next;
                        askedCode = code;
                        stack.peek().controller.pause().stop();
                    }
                    continue;
                }
                open(next, code);
                changed = true;
            }
            // the device runs the services that the app starts
            while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
                ResolveInfo service = next.getComponent() == null ? app.getPackageManager().resolveService(next, 0) : null;
                if (service != null) { // an implicit intent goes to the service that declares its action
                    next.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
                }
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("Asks the system for: " + next);
                    continue;
                }
                System.out.println("Service: " + next.getComponent().getClassName());
                Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class), next)
                        .create().startCommand(0, 1);
                changed = true;
            }
            // the screens below the top that finished leave the stack too, as the system removes them
            Screen top = stack.peek();
            for (java.util.Iterator<Screen> below = stack.descendingIterator(); below.hasNext(); ) {
                Screen screen = below.next();
                if (screen != top && screen.controller.get().isFinishing()) {
                    System.out.println("Closed: " + screen.controller.get().getClass().getName());
                    screen.controller.destroy();
                    below.remove();
                    changed = true;
                }
            }
            while (stack.size() > 1 && current().isFinishing()) {
                Screen done = stack.pop();
                Activity finished = done.controller.get();
                done.controller.pause().stop().destroy();
                System.out.println("Closed: " + finished.getClass().getName());
                stack.peek().controller.restart().resume();
                if (done.requestCode >= 0) {
                    Shadows.shadowOf(current()).callOnActivityResult(done.requestCode, Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
                }
                changed = true;
            }
            if (!changed) {
                break;
            }
        }
        Activity activity = current();
        System.out.println("Screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        for (View popup : popups()) {
            System.out.println(" Popup:");
            printTexts(popup, "  ");
        }
        for (Dialog dialog : dialogs()) {
            System.out.println(" Dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        printTexts(activity.getWindow().getDecorView(), "  ");
        for (android.app.Notification n : Shadows.shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (notified.add(n)) {
                StringBuilder actions = new StringBuilder();
                for (android.app.Notification.Action a : n.actions == null ? new android.app.Notification.Action[0] : n.actions) {
                    actions.append(actions.length() == 0 ? " [" : " | ").append(a.title);
                }
                System.out.println(" Notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + (actions.length() == 0 ? "" : actions + "]"));
            }
        }
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast != toasted) {
            toasted = toast;
            System.out.println(" Toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        for (View overlay : overlays()) {
            System.out.println(" Over other apps:");
            printTexts(overlay, "  ");
        }
    }

    /** The views the app lays over other apps (system windows), which are on top of every screen. */
    private List<View> overlays() {
        return windows(android.view.WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW, android.view.WindowManager.LayoutParams.LAST_SYSTEM_WINDOW);
    }

    /** The popup windows (sub-windows, such as a popup menu) open over the screen, newest first. */
    private List<View> popups() {
        List<View> views = windows(android.view.WindowManager.LayoutParams.FIRST_SUB_WINDOW, android.view.WindowManager.LayoutParams.LAST_SUB_WINDOW);
        java.util.Collections.reverse(views);
        return views;
    }

    /** The app's windows whose type lies between first and last, in the order they were added. */
    private List<View> windows(int first, int last) {
        List<View> views = new ArrayList<>();
        for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews()) {
            if (view.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                    && ((android.view.WindowManager.LayoutParams) view.getLayoutParams()).type >= first
                    && ((android.view.WindowManager.LayoutParams) view.getLayoutParams()).type <= last) {
                views.add(view);
            }
        }
        return views;
    }

    private List<Dialog> dialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !open.contains(dialog)) {
                open.add(0, dialog);
            }
        }
        return open;
    }

    private List<View> roots() {
        List<View> roots = overlays();
        roots.addAll(popups());
        for (Dialog dialog : dialogs()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(current().getWindow().getDecorView());
        return roots;
    }

    private void play(String step) throws Exception {
        Activity activity = current();
        if (asked != null && (step.equals("allow") || step.equals("deny") || step.equals("back"))) {
            answer(step);
        } else if (step.equals("back")) {
            List<Dialog> open = dialogs();
            if (!open.isEmpty()) {
                open.get(0).cancel();
            } else {
                activity.onBackPressed();
            }
        } else if (step.equals("allow") || step.equals("deny")) {
            ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, step.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (step.equals("allow")) {
                Shadows.shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            // answered as the system's permission screen does, which also ends the pending request
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            Shadows.shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        } else if (step.equals("scroll")) {
            for (View root : roots()) {
                scroll(root);
            }
        } else if (step.startsWith("notice:")) {
            tapNotification(step.substring(7));
        } else if (step.startsWith("contact:")) {
            String[] parts = (step.substring(8) + "///").split("/", -1);
            long id = contacts.add(part(parts[0]), part(parts[1]), part(parts[2]));
            if (!parts[3].isEmpty()) { // the contact's company
                android.content.ContentValues v = new android.content.ContentValues();
                v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
                v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                v.put(ContactsContract.CommonDataKinds.Organization.COMPANY, parts[3]);
                app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
            }
        } else if (step.startsWith("uncontact:")) {
            android.database.Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id"},
                    ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{step.substring(10)}, null);
            while (c.moveToNext()) {
                app.getContentResolver().delete(android.content.ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, c.getLong(0)), null, null);
            }
            c.close();
        } else if (step.equals("contacts")) {
            android.database.Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            while (c.moveToNext()) {
                System.out.println(" Device contact: " + c.getString(0));
            }
            c.close();
        } else if (step.equals("wait")) {
            Thread.sleep(3000);
        } else if (step.startsWith("call:")) {
            String[] parts = step.substring(5).split("/");
            int type = parts[1].equals("missed") ? android.provider.CallLog.Calls.MISSED_TYPE : parts[1].equals("in") ? android.provider.CallLog.Calls.INCOMING_TYPE : android.provider.CallLog.Calls.OUTGOING_TYPE;
            logCall(parts[0], type);
        } else if (step.startsWith("ring:")) {
            ringing = step.substring(5);
            if (app.getPackageName().equals(app.getSystemService(android.telecom.TelecomManager.class).getDefaultDialerPackage())) {
                addCall(ringing);
            }
            phoneState(android.telephony.TelephonyManager.EXTRA_STATE_RINGING, ringing);
        } else if (step.equals("answer")) {
            if (call != null) {
                phone("answerCall");
            } else {
                offHook = true;
                phoneState(android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK, ringing);
            }
        } else if (step.equals("hangup")) {
            callEnded(offHook || (call != null && call.getState() == android.telecom.Call.STATE_ACTIVE) ? android.provider.CallLog.Calls.INCOMING_TYPE : android.provider.CallLog.Calls.MISSED_TYPE);
        } else if (step.startsWith("type:")) {
            String[] parts = step.substring(5).split("=", 2);
            EditText field = (EditText) find(id(parts[0]));
            field.requestFocus(); // as the user's tap on it would
            field.setText(parts[1]);
        } else if (step.startsWith("id:")) {
            click(find(id(step.substring(3))));
        } else if (step.startsWith("long:")) {
            if (!longClickText(step.substring(5), true) && !longClickText(step.substring(5), false)) {
                throw new AssertionError("Nothing on screen shows: " + step);
            }
        } else if (step.startsWith("menu:")) {
            chooseMenu(activity, step.substring(5));
        } else if (!clickText(step, true) && !clickText(step, false)) {
            throw new AssertionError("Nothing on screen shows: " + step);
        }
    }

    private static final java.util.Set<String> SYSTEM_SCREENS = new java.util.HashSet<>(java.util.Arrays.asList(
            "android.app.role.action.REQUEST_ROLE", android.telecom.TelecomManager.ACTION_CHANGE_DEFAULT_DIALER,
            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));

    /** The user answers the waiting system screen; the system then returns to the app, with a result if it asked for one. */
    private void answer(String step) {
        boolean allow = step.equals("allow");
        String action = asked.getAction();
        if (allow && action.equals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        } else if (allow && action.equals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) {
            // the box ticked beside the app's listener service
            android.content.ComponentName listener = app.getPackageManager().queryIntentServices(
                    new Intent(android.service.notification.NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).get(0).serviceInfo.getComponentName();
            android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
            Shadows.shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationListenerAccessGranted(listener, true);
        } else if (allow) { // the app becomes the default phone app
            Shadows.shadowOf(app.getSystemService(android.app.role.RoleManager.class)).addHeldRole(android.app.role.RoleManager.ROLE_DIALER);
            Shadows.shadowOf(app.getSystemService(android.telecom.TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        }
        System.out.println("System screen " + action + ": " + step);
        asked = null;
        stack.peek().controller.restart();
        if (askedCode >= 0) {
            Shadows.shadowOf(current()).callOnActivityResult(askedCode, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        stack.peek().controller.resume();
    }

    private static void scroll(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.canScrollVertically(1)) {
            if (view instanceof android.widget.AbsListView) {
                ((android.widget.AbsListView) view).scrollListBy(view.getHeight());
            } else {
                view.scrollBy(0, view.getHeight());
            }
            return;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scroll(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Taps a notification's action button whose title contains text, else the notification showing text. */
    private void tapNotification(String text) throws Exception {
        android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
        android.service.notification.StatusBarNotification[] shown = Shadows.shadowOf(manager).getActiveNotifications();
        for (android.service.notification.StatusBarNotification sbn : shown) {
            for (android.app.Notification.Action a : sbn.getNotification().actions == null ? new android.app.Notification.Action[0] : sbn.getNotification().actions) {
                if (matches(a.title, text, false)) {
                    a.actionIntent.send();
                    return;
                }
            }
        }
        for (android.service.notification.StatusBarNotification sbn : shown) {
            android.app.Notification n = sbn.getNotification();
            if (matches(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE), text, false) || matches(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT), text, false)) {
                if ((n.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(sbn.getTag(), sbn.getId());
                }
                n.contentIntent.send();
                return;
            }
        }
        throw new AssertionError("No notification shows: " + text);
    }

    /** Telecom hands the ringing call to the default phone app's InCallService; what the app does with it reaches the phone. */
    private void addCall(String number) throws Exception {
        if (inCall == null) {
            String name = app.getPackageManager().queryIntentServices(new Intent(android.telecom.InCallService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).get(0).serviceInfo.name;
            inCall = (android.telecom.InCallService) Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class)).create().get();
        }
        Class<?> iface = Class.forName("com.android.internal.telecom.IInCallAdapter");
        Object telecom = java.lang.reflect.Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (proxy, method, args) -> {
            String m = method.getName();
            if (m.equals("answerCall") || m.equals("unholdCall") || m.equals("holdCall") || m.equals("rejectCall") || m.equals("disconnectCall")) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> phone(m));
            }
            return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : null;
        });
        Object adapter = org.robolectric.util.ReflectionHelpers.callConstructor(android.telecom.InCallAdapter.class, org.robolectric.util.ReflectionHelpers.ClassParameter.from(iface, telecom));
        call = org.robolectric.util.ReflectionHelpers.callConstructor(android.telecom.Call.class,
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.telecom.Phone.class, null),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "call-" + number),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.telecom.InCallAdapter.class, adapter),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, app.getPackageName()),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, android.os.Build.VERSION.SDK_INT));
        Shadows.shadowOf(call).setDetails(org.robolectric.shadows.CallDetailsBuilder.newBuilder().setHandle(android.net.Uri.fromParts("tel", number, null))
                .setCallDirection(android.telecom.Call.Details.DIRECTION_INCOMING).setState(android.telecom.Call.STATE_RINGING).build());
        Shadows.shadowOf(call).setState(android.telecom.Call.STATE_RINGING);
        ((org.robolectric.shadows.ShadowInCallService) org.robolectric.shadow.api.Shadow.extract(inCall)).addCall(call);
        inCall.onCallAdded(call);
    }

    /** The phone carries out what the app asked of the call. */
    private void phone(String request) {
        if (call == null) {
            return;
        }
        System.out.println("Phone: " + request + " for the call from " + ringing);
        if (request.equals("rejectCall") || request.equals("disconnectCall")) {
            callEnded(call.getState() == android.telecom.Call.STATE_RINGING ? android.provider.CallLog.Calls.REJECTED_TYPE : android.provider.CallLog.Calls.INCOMING_TYPE);
            return;
        }
        boolean wasRinging = call.getState() == android.telecom.Call.STATE_RINGING;
        int state = request.equals("holdCall") ? android.telecom.Call.STATE_HOLDING : android.telecom.Call.STATE_ACTIVE;
        Shadows.shadowOf(call).setState(state);
        Shadows.shadowOf(call).triggerStateChanged(state);
        if (wasRinging) {
            phoneState(android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK, ringing);
        }
    }

    /** The call ends: the device logs it, the phone app's call goes away and the phone is idle. */
    private void callEnded(int type) {
        logCall(ringing, type);
        if (call != null) {
            android.telecom.Call ended = call;
            call = null;
            Shadows.shadowOf(ended).setState(android.telecom.Call.STATE_DISCONNECTED);
            Shadows.shadowOf(ended).triggerStateChanged(android.telecom.Call.STATE_DISCONNECTED);
            ((org.robolectric.shadows.ShadowInCallService) org.robolectric.shadow.api.Shadow.extract(inCall)).removeCall(ended);
            inCall.onCallRemoved(ended);
        }
        phoneState(android.telephony.TelephonyManager.EXTRA_STATE_IDLE, ringing);
        ringing = null;
        offHook = false;
    }

    private void logCall(String number, int type) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(android.provider.CallLog.Calls.NUMBER, number);
        v.put(android.provider.CallLog.Calls.TYPE, type);
        v.put(android.provider.CallLog.Calls.DATE, System.currentTimeMillis());
        v.put(android.provider.CallLog.Calls.NEW, type == android.provider.CallLog.Calls.MISSED_TYPE ? 1 : 0);
        app.getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, v);
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, state).putExtra(android.telephony.TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private static String part(String s) {
        return s.isEmpty() ? null : s;
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private View find(int id) {
        for (View root : roots()) {
            View view = root.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("No view with id " + id);
    }

    private void chooseMenu(Activity activity, String name) {
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        List<Menu> menus = new ArrayList<>();
        if (menu != null) {
            menus.add(menu);
        }
        collectToolbarMenus(activity.getWindow().getDecorView(), menus);
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && Shadows.shadowOf(popup).isShowing()) {
            for (int i = 0; i < popup.getMenu().size(); i++) {
                MenuItem item = popup.getMenu().getItem(i);
                if (item.getItemId() == id(name) || name.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                    popup.dismiss();
                    Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                    return;
                }
            }
        }
        int id = id(name);
        for (Menu m : menus) {
            for (int i = 0; i < m.size(); i++) {
                MenuItem item = m.getItem(i);
                if (item.getItemId() == id || name.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                    if (!m.performIdentifierAction(item.getItemId(), 0)) {
                        activity.onOptionsItemSelected(item);
                    }
                    return;
                }
            }
        }
        throw new AssertionError("No menu item " + name);
    }

    private static void collectToolbarMenus(View view, List<Menu> menus) {
        if (view instanceof androidx.appcompat.widget.Toolbar) {
            menus.add(((androidx.appcompat.widget.Toolbar) view).getMenu());
        }
        if (view instanceof androidx.appcompat.widget.ActionMenuView && view.isShown()) { // an action mode's bar
            menus.add(((androidx.appcompat.widget.ActionMenuView) view).getMenu());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectToolbarMenus(((ViewGroup) view).getChildAt(i), menus);
            }
        }
    }

    private boolean longClickText(String text, boolean exact) {
        for (View root : roots()) {
            for (View v = findText(root, text, exact); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AdapterView && ((AdapterView<?>) v.getParent()).getOnItemLongClickListener() != null) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                    return true;
                }
                if (v.isLongClickable()) {
                    return v.performLongClick();
                }
            }
        }
        return false;
    }

    private static View findText(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && matches(((TextView) view).getText(), text, exact)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text, exact);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // a text that something takes clicks for first (a list row before a title with the same word)
    private boolean clickText(String text, boolean exact) {
        for (boolean taken : new boolean[]{true, false}) {
            for (View root : roots()) {
                if (clickIn(root, text, exact, taken)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matches(CharSequence shown, String text, boolean exact) {
        if (shown == null) {
            return false;
        }
        String s = shown.toString().trim();
        return exact ? s.equalsIgnoreCase(text) : s.toLowerCase().contains(text.toLowerCase());
    }

    private boolean clickIn(View view, String text, boolean exact, boolean taken) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ViewRootForTest) {
            ((ViewRootForTest) view).measureAndLayoutForTest();
            SemanticsNode node = findNode(((ViewRootForTest) view).getSemanticsOwner().getRootSemanticsNode(), text, exact);
            if (node != null) {
                ((kotlin.jvm.functions.Function0<?>) node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction()).invoke();
                return true;
            }
        }
        if (((view instanceof TextView && matches(((TextView) view).getText(), text, exact)) || matches(view.getContentDescription(), text, exact))
                && (click(view) || !taken)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickIn(((ViewGroup) view).getChildAt(i), text, exact, taken)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clicks the view or its nearest parent that takes clicks; a list row is clicked through its list.
     * False when nothing took the click.
     */
    private static boolean click(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
            if (v.isClickable() && v.isEnabled()) {
                v.performClick();
                return true;
            }
        }
        return view.performClick();
    }

    // Compose content: the merged semantics node that shows the text and takes clicks
    private static SemanticsNode findNode(SemanticsNode node, String text, boolean exact) {
        SemanticsConfiguration config = node.getConfig();
        if (config.contains(SemanticsActions.INSTANCE.getOnClick()) && matches(nodeText(config), text, exact)) {
            return node;
        }
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = findNode(child, text, exact);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String nodeText(SemanticsConfiguration config) {
        StringBuilder s = new StringBuilder();
        if (config.contains(SemanticsProperties.INSTANCE.getText())) {
            for (Object t : config.get(SemanticsProperties.INSTANCE.getText())) {
                s.append(t).append(' ');
            }
        }
        if (config.contains(SemanticsProperties.INSTANCE.getContentDescription())) {
            for (Object t : config.get(SemanticsProperties.INSTANCE.getContentDescription())) {
                s.append(t).append(' ');
            }
        }
        return s.length() == 0 ? null : s.toString();
    }

    private static void printNodes(SemanticsNode node, String indent) {
        String text = nodeText(node.getConfig());
        if (text != null) {
            System.out.println(indent + text.trim());
        }
        for (SemanticsNode child : node.getChildren()) {
            printNodes(child, indent);
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewRootForTest) {
            ((ViewRootForTest) view).measureAndLayoutForTest(); // lays out what the last recomposition added, as a frame would
            printNodes(((ViewRootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(), indent);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
