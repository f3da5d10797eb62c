/*
 * Runs the app's activities and services under Robolectric the way the system would. Activities
 * live as a stack of controllers with the top last, and services live in a map by class name. Each
 * step() advances the main looper by 50 ms and then drains what the app asked for through the
 * shadows: started and stopped services, activities started for a result (permission requests
 * among them, answered from denied) and finishing activities, whose result goes to the one below.
 * settle() and until() repeat step() until the app is quiet or a condition holds, and each user
 * action ends in settle(). The constructor and restart() reset the app's static state as a new
 * process would; the server field is static and outlives both.
 */
package com.queue.queuebee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import queueserver.QueueServer;

/**
 * Plays the system's part for the app under Robolectric, and no more: it grants (or denies) the
 * permissions asked, creates each service and activity the app starts, hands results back, gives the
 * device a location, and prints each screen as a user sees it (with a PNG where it can render one).
 * The start command and the tests reach the screens through it.
 */
public class Host {

    /** Where the device is: central Kuala Lumpur. */
    public static final double LATITUDE = 3.1390, LONGITUDE = 101.6869;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities in the order they started; the last is on top, and finished(i) can remove one
     * from any position.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Intents aimed outside the app's package, in the order they were started; tests read the last
     * one.
     */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Permission names to refuse; every other name asked for is granted.
     */
    public final Set<String> denied = new HashSet<>();
    /** Answers an activity outside the app started for a result (the sign-in account picker). */
    public Function<Intent, Intent> answer = intent -> null;
    /**
     * When true, each newly shown screen is printed and drawn to a PNG.
     */
    public boolean print = false;
    /**
     * Static, so tests and helpers reach the server started by the most recent Host.
     */
    public static QueueServer server;

    /**
     * Keyed by service class name, so a second start of a running service reuses its controller.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int screenCount = 0;

    public Host() {
        // The data file comes from the qb.data system property, or the path given when it is
        // unset; each new Host calls start again and replaces the static reference.
        server = QueueServer.start(System.getProperty("qb.data", "stubs/server/data.txt"));
        // Clears static state that an earlier test left in this JVM before the app runs.
        freshProcess();
        // A last known GPS fix at LATITUDE and LONGITUDE, stamped with the current time, is what
        // the app's distances are measured from.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The user taps the launcher icon. */
    public Host launch() {
        // The intent is the launcher's own, main action and launcher category, aimed at Home_.
        return launch(launcher());
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Home_.class);
    }

    public Host launch(Intent intent) {
        open(intent);
        return settle();
    }

    /** The app's process ends and starts anew: its static state goes, what it kept stays. */
    public Host restart() {
        return restart(launcher());
    }

    /** The app's process ends and the system starts it anew with this intent (e.g. an NFC tag's). */
    public Host restart(Intent intent) {
        // Only the top activity is resumed, since lower ones were stopped when covered, so only it
        // is paused and stopped before all are destroyed from the top down.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        while (!stack.isEmpty()) stack.remove(stack.size() - 1).destroy();
        // Services are destroyed and forgotten, so the next start builds new ones.
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
        // Statics are cleared before launch, so the new activities see them as a new process
        // would.
        freshProcess();
        return launch(intent);
    }

    /** The system delivers an intent to the running top activity (e.g. an NFC tag's). */
    public Host newIntent(Intent intent) {
        stack.get(stack.size() - 1).newIntent(intent);
        return settle();
    }

    /** The display creates (or destroys) the surface of a SurfaceView: its callbacks hear of it. */
    public Host surface(android.view.SurfaceView view, boolean created) {
        // The callbacks are copied first, so a callback that adds or removes callbacks does not
        // disturb the loop.
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (created) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
        }
        return settle();
    }

    /** A push message reaches the app's messaging service. */
    public Host push(com.google.firebase.messaging.RemoteMessage message) {
        // A new service is built and created for each message and is never put in services, so it
        // is not destroyed by restart().
        Robolectric.buildService(com.queue.queuebee.notification.MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        return this;
    }

    private void freshProcess() {
        // Any thread named QueueStatusLoop is interrupted, since threads from the ended process
        // would otherwise keep running into the next.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("QueueStatusLoop")) thread.interrupt();
        // Each field is set to what a new process starts with; private fields go through
        // setStatic's reflection.
        QBService.qLibrary = null;
        QBService.intent_RegistrationIntentService = null;
        com.queue.queuebee.notification.RegistrationIntentService.DeviceToken = "";
        Ticket_.isPageActive = false;
        com.queue.queuebee.NFC.Common.ResetTagID();
        setStatic(MainActivity.class, "bTokenReceived", false);
        setStatic(MainActivity.class, "nCountGetToken", 0);
        setStatic(com.queue.queuebeelib.QLibrary.class, "theLibrary", null);
    }

    /**
     * Sets a static field by name, private ones included; a missing field or a wrong value type
     * becomes a RuntimeException, so the test stops there.
     */
    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        // Null when no activity is open; the unchecked cast lets callers take the type they
        // expect, and a wrong type fails where the result is used.
        return stack.isEmpty() ? null : (T) stack.get(stack.size() - 1).get();
    }

    /** Runs the system until nothing has happened for a while. */
    public Host settle() {
        // Quiet means 600 ms of real time in which no step acted; each step that acts restarts
        // that timer. For example, a step that starts a service 300 ms in keeps settle() running
        // until at least 900 ms. After 20 s it returns without failing.
        long quietSince = System.currentTimeMillis();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() - quietSince < 600 && System.currentTimeMillis() < end) {
            if (step()) quietSince = System.currentTimeMillis();
        }
        return this;
    }

    /** Runs the system until the condition holds; fails after a time. */
    public Host until(String what, BooleanSupplier condition) {
        // The condition is checked before each step, so a condition that already holds costs no
        // step; after 20 s of real time it fails with the screen in the message, and once the
        // condition holds, settle() lets follow-on work finish.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "\n" + screen());
            step();
        }
        return settle();
    }

    /** One round: let time pass on the main thread, then do what the app asked of the system. */
    private boolean step() {
        // Work already queued on the main looper counts as acting, even if nothing else happens in
        // this round.
        boolean acted = !shadowOf(Looper.getMainLooper()).isIdle();
        // The looper's clock moves 50 ms a round, so delayed posts come due in simulated time; a 6
        // s delay takes about 120 rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            // The short real sleep gives the app's other threads and the server time to run
            // between rounds.
            Thread.sleep(10);
        } catch (InterruptedException ignored) {
        }
        Intent intent;
        // Each service start the app asked for is created if new and given its start command.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
            acted = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // A stop for a service not started here only counts as acting.
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
            acted = true;
        }
        ShadowActivity.IntentForResult started;
        // Each start for a result is handled while an activity is on top; the matching entry is
        // also taken from the application's queue of started activities.
        while (top() != null && (started = shadowOf((Activity) top()).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            startActivity(started);
            acted = true;
        }
        // The walk goes from the top down, so removing index i does not shift the indexes still to
        // visit.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing()) {
                finished(i);
                acted = true;
            }
        }
        return acted;
    }

    private void startService(Intent intent) {
        // A service already running gets the new intent as another start command; the start id
        // passed is the number of services known, not a count of starts.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        try {
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void startActivity(ShadowActivity.IntentForResult started) {
        ComponentName component = started.intent.getComponent();
        // Permission requests arrive as an activity started for a result and are answered at once:
        // 0 (granted) or -1 (denied) per name, and granted names are also granted on the
        // application shadow so later permission checks see them.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
            String[] names = started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                boolean grant = !denied.contains(names[i]);
                if (grant) shadowOf(app).grantPermissions(names[i]);
                results[i] = grant ? 0 : -1;
            }
            shadowOf((Activity) top()).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            return;
        }
        // An intent without a component, or with another package's, leaves the app: it is
        // recorded, answer supplies any result, and a caller that asked for one (request code 0 or
        // more) gets RESULT_OK with it, or RESULT_CANCELED when answer returns null.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(started.intent);
            if (print) System.out.println("  -> opens outside the app: " + started.intent.getAction() + " " + started.intent.getData());
            Intent result = answer.apply(started.intent);
            Activity caller = top();
            if (started.requestCode >= 0 && caller != null)
                shadowOf(caller).receiveResult(started.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            return;
        }
        // The old top is paused and stopped, as when a new activity covers it.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        open(started.intent);
    }

    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible, so the new activity is
            // already on top and shown when the caller settles.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            controller.setup();
            show();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void finished(int index) {
        // After the removal, index equal to the stack size means the finished activity was on top;
        // only then, and only when one remains below, is that one restarted, given the result code
        // and data with the finished activity's intent, and resumed.
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        controller.pause().stop().destroy();
        if (index == stack.size() && index > 0) {
            ActivityController<? extends Activity> below = stack.get(index - 1);
            below.restart();
            shadowOf(below.get()).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
            below.resume();
            show();
        }
    }

    /** Dialog now showing, or null. */
    public Dialog dialog() {
        // ShadowDialog keeps the latest dialog even after it is dismissed, so isShowing decides
        // whether one is on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The user taps a dialog button: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public Host answerDialog(int button) {
        Dialog dialog = dialog();
        if (dialog == null) throw new AssertionError("no dialog\n" + screen());
        // Both the AppCompat and the platform AlertDialog are handled; any other dialog type
        // throws ClassCastException at the cast.
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        return settle();
    }

    /** The user taps a view of the screen. */
    public Host tap(int id) {
        // A missing view fails with the screen text in the message rather than a
        // NullPointerException.
        View view = top().findViewById(id);
        if (view == null) throw new AssertionError("no view " + id + "\n" + screen());
        view.performClick();
        return settle();
    }

    /** The user taps a row of a list. */
    public Host tapRow(int listId, int position) {
        RecyclerView list = top().findViewById(listId);
        // The list scrolls to the row and the looper runs the layout before the row is looked up.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        if (row == null) throw new AssertionError("no row " + position + "\n" + screen());
        // The tap is a real down and up at the row's centre, for example x = left + width / 2,
        // sent to the list itself so that its own touch handling turns it into a click.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        return settle();
    }

    /** A first start: the user chooses the first country (Malaysia) and goes back to the branch list. */
    public Host chooseFirstCountry() {
        // The wait holds for all three country rows, so that row 0 exists; the branches must be
        // loaded before up returns to the list.
        launch().until("countries", () -> top() instanceof ChooseCountry
                && ((RecyclerView) top().findViewById(R.id.rv_country)).getChildCount() == 3);
        tapRow(R.id.rv_country, 0).answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        until("branches", () -> !QBService.qLibrary.GetAllBranches().isEmpty());
        return menu(android.R.id.home);
    }

    /** A guest opens Login_ from the drawer header and signs up; back on Home_, logged in. */
    public Host signUp(String email, String name, String phone, String password) {
        ((com.google.android.material.navigation.NavigationView) top().findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        // The header tap opens Login_, the sign-up form is reached through its link, and the
        // password goes into both password fields before the sign-up button is tapped.
        settle().tap(R.id.tv_signupnewuser).type(R.id.et_su_email, email).type(R.id.et_su_name, name).type(R.id.et_su_phone, phone)
                .type(R.id.et_su_password, password).type(R.id.et_su_password_confirm, password).tap(R.id.btn_signup);
        // The wait ends only with Home_ back on top and a logged-in user.
        return until("signed in", () -> top() instanceof Home_ && QBService.qLibrary.IsUserLogin());
    }

    /** The user types into a field. */
    public Host type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
        // Returns without settling; the tap or menu choice that follows settles.
        return this;
    }

    /** The user picks an item of the screen's options menu (or the up arrow, android.R.id.home). */
    public Host menu(int id) {
        // The item goes straight to the activity's menu handling, with no menu shown first.
        shadowOf((Activity) top()).clickMenuItem(id);
        return settle();
    }

    /** Message of the dialog showing, or "". */
    public String dialogText() {
        Dialog dialog = dialog();
        // A showing dialog without the platform message view also reads as "".
        if (dialog == null) return "";
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Everything a user can read on the screen: its name, title, texts and any dialog. */
    public String screen() {
        Activity activity = top();
        if (activity == null) return "(no screen)";
        // Starts with the activity's class name in brackets, then the action bar title when there
        // is one, then every visible text, with a showing dialog's texts at the end.
        StringBuilder sb = new StringBuilder("[" + activity.getClass().getSimpleName() + "]");
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
            if (title != null && title.length() > 0) sb.append(" title: ").append(title);
        }
        texts(activity.getWindow().getDecorView(), sb);
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("\n  dialog:");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        // A view that is not visible is skipped together with its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty TextView gives its hint instead; text is trimmed, and line breaks become "
            // / " so each text stays on one line.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.toString().trim().length() > 0) sb.append("\n  ").append(text.toString().trim().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), sb);
        }
    }

    /** Prints the screen when printing, with a PNG of it in target/screens. */
    public void show() {
        // Does nothing unless print is on and a screen is open.
        if (!print || top() == null) return;
        // The looper is idled so the layout is done before the screen is printed and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(screen());
        try {
            View root = top().getWindow().getDecorView().getRootView();
            // Width and height are at least 1, because createBitmap rejects a zero size.
            int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            // Files are numbered in the order screens are shown, so the third screen shown, if it
            // were Home_, would be 03-Home_.png.
            File file = new File(dir, String.format("%02d-%s.png", ++screenCount, top().getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // A failure while drawing or writing the picture is printed instead of thrown.
            System.out.println("  (picture: " + file + ")");
        } catch (Throwable e) {
            System.out.println("  (no picture: " + e + ")");
        }
    }
}
