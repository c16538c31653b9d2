package com.mivorio.dev452380.app471218;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Test helper for the Audio screens: opens a screen with AudioService and AudioCacheService really
 * created and bound to it, lets MediaPlayer prepare any data source (one minute long), runs the
 * services the screen starts and its AsyncTasks, and finds rows, context-menu items and dialogs.
 * As a {@code @Rule} it drops, after each test, the app-wide LocalBroadcastManager with the
 * receivers of the screens and services the test opened, so that they do not answer later tests.
 */
public class ScreenTestSupport extends ExternalResource {
    public static final String PKG = "com.mivorio.dev452380.app471218.";
    /** Every data source "lasts" this long. */
    public static final int DURATION = 60000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audioService;
    public final AudioCacheService cacheService;

    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Keyed by identity, so each Intent object is handed to its service at most once.
     */
    private final Set<Intent> seen = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private final Intent startBind;
    private final Intent cacheBind;
    private int startId;

    public ScreenTestSupport() {
        // Every data source prepares with a duration of 60000 ms, so the screens see a one-minute
        // track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Track info lookups and file deletes run at once; their results still come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device has its external storage mounted (Robolectric's default is "removed").
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache registry is static: the screens' shared cache starts empty in each test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Created once per helper and cached by class, so runServices hands started intents to
        // these same instances.
        audioService = service(AudioService.class);
        cacheService = service(AudioCacheService.class);
        // The screens bind AudioService with the START action in onStart and with the play intent
        // when they play before it is bound; AudioCacheService with a plain intent.
        startBind = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        cacheBind = new Intent(app, AudioCacheService.class);
        wire(startBind, audioService);
        // Wired too because a screen that plays before AudioService is bound binds it with the
        // play intent.
        wire(new Intent(audioService.getPlayAction(), null, app, AudioService.class), audioService);
        wire(cacheBind, cacheService);
    }

    private void wire(Intent intent, Service service) {
        // A bindService call with an intent matching this one gets the service's binder from
        // onBind, under the service's component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** The screen opened from its own intent, its services run. */
    public <T extends Activity> T open(Class<T> screen) {
        return open(new Intent(app, screen));
    }

    /** The screen opened with the AutoPlayTrack extra. */
    public <T extends Activity> T open(Class<T> screen, int autoPlayTrack) {
        return open(new Intent(app, screen).putExtra("AutoPlayTrack", autoPlayTrack));
    }

    /** The screen an intent names (e.g. the one the launcher started), its services run. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Intent intent) {
        try {
            // The intent must name a component; its class is the screen opened.
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(screen, intent).setup().get();
            runServices();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Hands every intent the app started to its real service (onStartCommand; an IntentService
     * handles it on its worker thread before this goes on), until none is left. Bind intents,
     * which Robolectric lists among the started ones, are skipped.
     */
    public void runServices() {
        idle();
        // Loops until the queue is empty, so services started while handling an intent are run in
        // the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // filterEquals compares action, data, type, component and categories, not extras, so
            // any bind intent matching these two is skipped.
            if (!seen.add(intent) || intent.filterEquals(startBind) || intent.filterEquals(cacheBind)) {
                continue;
            }
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()));
                // Start ids keep rising across the helper's lifetime, starting at 1.
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // IntentService keeps its worker looper in a private field; idling it runs
                    // onHandleIntent for the queued intent before the loop goes on.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Delivers what the service posted to the main thread before the next started intent
            // is handled.
            idle();
        }
    }

    @Override
    protected void after() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clears the static instance, so the next getInstance creates a manager with no
            // receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <S extends Service> S service(Class<?> type) {
        // At most one instance per service class for this helper.
        return (S) services.computeIfAbsent(type,
                t -> Robolectric.buildService(t.asSubclass(Service.class)).create().get());
    }

    /** Runs what the main thread has queued (broadcasts, posted work). */
    public void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks a view of the screen, then runs the services that started. */
    public void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** Chooses an item of the screen's options menu, then runs the services that started. */
    public void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    /** The text a view of a screen, a dialog or a view shows; null if the view is hidden. */
    public static String text(Object in, int id) {
        View view = in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        // Hidden means anything but VISIBLE, i.e. invisible or gone.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The row showing a position of the screen's list, laid out. */
    public View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measured and laid out at 1080x1920 so the list creates and binds its rows; a position
        // with no bound row at that size has no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A context-menu choice as the screens add it: the group is the action, the id the track. */
    public static MenuItem contextItem(int group, int track) {
        // The item id is the track and the group is the action, as the screens read them.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
