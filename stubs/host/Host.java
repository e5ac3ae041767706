/*
 * Stand-in for the Android system's part of running the app: Robolectric is the app's host here,
 * and it only records the activities that the app asks for. This class does what a device would:
 * it switches Bluetooth on when the app asks, starts the activity an intent names (pausing the one
 * below it), and hands a finished activity's result back to the activity that asked for it, which
 * then resumes. Nothing more.
 */
package host;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    private static final Map<Activity, Activity> callers = new HashMap<>();
    private static final Map<Activity, Intent> requests = new HashMap<>();

    private Host() {
    }

    /** Launches an activity the way the launcher does. */
    public static <T extends Activity> T launch(Class<T> type) {
        return start(type, null);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Carries out the next request that {@code caller} made: a request to switch Bluetooth on is
     * granted and answered RESULT_OK (and the next request is carried out); any other intent is
     * started and its activity returned. Null when the caller asked for nothing.
     */
    public static Activity next(Activity caller) {
        ShadowActivity shadow = shadowOf(caller);
        Intent intent = shadow.getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // Robolectric also lists a request for a result on its own: take it off there too
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        if (request != null && request.intent.filterEquals(intent)) {
            shadow.getNextStartedActivityForResult();
        } else {
            request = null;
        }
        ActivityController<?> below = controllers.get(caller);
        if (below != null) {
            below.pause();
        }
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadow.receiveResult(intent, Activity.RESULT_OK, null);
            if (below != null) {
                below.resume();
            }
            return next(caller);
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity started = start(type, intent);
        callers.put(started, caller);
        if (request != null) {
            requests.put(started, intent);
        }
        return started;
    }

    /**
     * Back to the activity below a finished one: it gets the result when it asked for one, then
     * resumes.
     */
    public static Activity returnResult(Activity started) {
        controllers.remove(started);
        Activity caller = callers.remove(started);
        Intent request = requests.remove(started);
        if (request != null) {
            ShadowActivity shadow = shadowOf(started);
            shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        }
        ActivityController<?> below = controllers.get(caller);
        if (below != null) {
            below.resume();
        }
        return caller;
    }
}
