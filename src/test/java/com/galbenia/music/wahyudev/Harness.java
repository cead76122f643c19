package com.galbenia.music.wahyudev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the platform's part for services under Robolectric: bindService gets the real service's
 * binder, and every start intent the app sends (directly or through a PendingIntent) reaches the
 * real service it names.
 */
final class Harness {
    static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    private Harness() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the two bound services and registers their binders for bindService: the cache
     * service for its plain intent, the audio service for any other (its intents carry actions).
     */
    static void bindRealServices() {
        services.clear();
        ShadowApplication shadow = shadowOf(app());
        Intent cacheIntent = new Intent(app(), AudioCacheService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
        Intent audioIntent = new Intent(app(), AudioService.class);
        shadow.setComponentNameAndServiceForBindService(audioIntent.getComponent(), service(AudioService.class).onBind(audioIntent));
    }

    /**
     * Drops the support library's LocalBroadcastManager singleton, which outlives Robolectric's
     * per-test reset, so receivers of screens left open by earlier tests no longer get broadcasts.
     */
    static void resetLocalBroadcasts() {
        try {
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null || shadowOf(service).isStoppedBySelf()) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Delivers the start intents sent so far to their real services, then runs the main looper. */
    static void pump() {
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            try {
                // Robolectric lists bindService intents here too; the platform never delivers those.
                if (intent.getAction() == null ? intent.getComponent().getClassName().endsWith(".AudioCacheService") : intent.getAction().endsWith("audio.action.START"))
                    continue;
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; fails after the timeout. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
