/*
 * Each instance stands for a fresh process. Its constructor resets the static state, makes every
 * media source report 180000 ms, and registers the binders of one AudioService and one
 * AudioCacheService so the screens' binds reach them. get keeps one instance per service class,
 * which the test and the screens share. deliver hands each started intent to its service, until
 * polls deliver against a condition, and stop destroys the services and clears them.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services the way the system does, which Robolectric leaves to the test: a bind
 * gets the real service's binder, and each intent started is handed to the real service
 * (an IntentService's work runs on the calling thread). The media player takes any source, as a
 * device's does.
 */
final class Services {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created on first use by get.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Grows by one for each start handed to onStartCommand, so the first start id is 1.
     */
    private int startId;
    /**
     * Explicit intent for the cache service, matched with filterEquals in deliver.
     */
    private final Intent cache = new Intent(app, AudioCacheService.class);

    Services() {
        freshProcess();
        // Every source gets a 180000 ms duration, whatever it is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 10));
        // The screens bind the player with several intents, and the cache service with a plain one.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), get(AudioService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                cache, cache.getComponent(), get(AudioCacheService.class).onBind(cache));
    }

    /**
     * Starts the app's process afresh, as each test should: the process-wide broadcast manager
     * begins without the receivers of screens and services that earlier tests left running, and
     * no cache map is registered.
     */
    static void freshProcess() {
        try {
            // A null instance makes the next LocalBroadcastManager.getInstance build a new manager
            // with no receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of leaking state.
            throw new AssertionError(e);
        }
    }

    <S extends Service> S get(Class<S> type) {
        // onCreate runs once, when the class is first asked for, and later calls return the same
        // object.
        return type.cast(running.computeIfAbsent(type, c -> Robolectric.buildService(type).create().get()));
    }

    /**
     * Hands every intent started so far, and those they start in turn, to its service, and runs
     * what they post to the main thread.
     */
    void deliver() throws Exception {
        // Runs what was already posted before draining the started intents.
        ShadowLooper.idleMainLooper();
        // Intents started while one is handled join the queue and are taken in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.filterEquals(cache)) {
                continue; // the screens' bind of the cache service, which Robolectric lists as a start
            }
            Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            // The work method runs directly on the calling thread. getDeclaredMethod needs the
            // concrete class to declare onHandleIntent, or it throws NoSuchMethodException.
            // Actions ending in ".CANCEL" go to onStartCommand instead.
            if (service instanceof IntentService && (intent.getAction() == null || !intent.getAction().endsWith(".CANCEL"))) {
                Method work = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
            // Runs what handling this intent posted before the next intent is taken.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Ends the running services as the system does when the app goes (what they start then still
     * runs); the static LocalBroadcastManager would otherwise keep their receivers for later tests.
     */
    void stop() throws Exception {
        for (Service service : running.values()) {
            service.onDestroy();
        }
        // Runs what onDestroy started. Clearing afterwards makes get create new services.
        deliver();
        running.clear();
    }

    /**
     * Delivers started intents and runs the main thread until the condition holds (background
     * tasks run on their own threads), for at most ten seconds.
     */
    void until(BooleanSupplier condition) throws Exception {
        // Wall-clock deadline, because the work waited on runs on other threads, not on the paused
        // looper.
        long end = System.currentTimeMillis() + 10000;
        deliver();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // 20 ms gives those threads time to progress between checks. The condition is
            // re-checked after each deliver, and an AssertionError is thrown once ten seconds
            // pass.
            Thread.sleep(20);
            deliver();
        }
    }
}
