package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valvatec.freemusicandrei.DataHolder;
import com.valvatec.freemusicandrei.MainActivity;
import com.valvatec.freemusicandrei.player.MusicPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the Android host does between a test's steps: runs the main looper, and waits for the
 * AsyncTasks and the player that work on real threads to post their results.
 */
public final class Host {
    private static final List<ActivityController<?>> open = new ArrayList<>();
    /** The local receivers there were before a test opened its first screen. */
    private static int receiversBefore;

    private Host() {
    }

    /** Starts an activity as the system does; closeAll ends it. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        if (open.isEmpty()) {
            receiversBefore = localReceivers();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        return controller.get();
    }

    /** Ends the activities a test started, as leaving the app does. */
    public static void closeAll() {
        for (ActivityController<?> controller : open) {
            controller.pause().stop().destroy();
        }
        open.clear();
    }

    /**
     * Opens the main screen for a playback test, once My list has loaded (a row's save icon reads
     * it). Frames wait for the clock, so spinners that animate while a track buffers don't run it.
     */
    public static MainActivity launchForPlayback() throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        MainActivity activity = launch(MainActivity.class, null);
        waitFor(() -> DataHolder.getInstance().getSavedTracks() != null);
        return activity;
    }

    /** Ends what a playback test started: the service, if any, the player and the screens. */
    public static void endPlayback(ServiceController<?> service) {
        if (service != null) {
            service.destroy();
        }
        MusicPlayer.getInstance(RuntimeEnvironment.getApplication()).release();
        closeAll();
    }

    /** Ends the test's screens, and gives how many local receivers they left behind: none, when each released its own. */
    public static int receiversLeftByClosing() {
        closeAll();
        return localReceivers() - receiversBefore;
    }

    private static int localReceivers() {
        try {
            Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
            receivers.setAccessible(true);
            return ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void run(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Runs the main looper one task at a time, letting time pass, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            if (main.isIdle()) {
                Thread.sleep(2);
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            } else {
                main.runOneTask();
            }
        }
    }
}
