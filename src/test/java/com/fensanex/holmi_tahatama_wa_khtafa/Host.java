/*
 * Each call to run drains the main looper and then delivers one queued started-service intent at a
 * time, looping until both are empty; runUntil repeats run for work done on other threads.
 * Services are created lazily and kept one per class in a map, so the instance a test inspects is
 * the one that received the intents and the one bindService returns. listen and received let a
 * test see local broadcasts.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part under Robolectric: runs the services the app starts, one instance of
 * each, and hands the bound services to bindService, as Android would.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent matched by a listen call, in arrival order; never cleared.
     */
    final List<Intent> received = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();

    Host() throws Exception {
        // Each test starts with no receiver and no cache map left from an earlier test.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // caches is private and static, so it is reached by reflection and set to null.
        Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
        // The device's media player: every track prepares at once and lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registering the binders creates both services now, before any test code runs.
        bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bindable(AudioCacheService.class, "AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        // Built and taken through onCreate on first request only; later calls return the same
        // object.
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa." + action).setComponent(name);
            // bindService with this action and component then gets the service's own binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type).onBind(intent));
        }
    }

    /**
     * Delivers one started intent: an IntentService handles it at once, any other service gets
     * onStartCommand.
     */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent) throws Exception {
        // The component's class name picks the service, so the intent must be explicit.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = service(type);
        if (service instanceof IntentService) {
            // onHandleIntent is protected, so it is called by reflection and runs synchronously on
            // the test thread instead of a worker.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            // Start id 1 and no flags, as for a first start.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Records the local broadcasts with these actions in received.
     */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // Intents carrying CATEGORY_DEFAULT match only filters that list it, as broadcasts from
        // SetRingtoneService do.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * The last word of each received action, in order.
     */
    List<String> receivedNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // E.g. "...AudioCache.broadcast.ALREADY_IN_CACHE" gives "ALREADY_IN_CACHE".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * Runs queued work and started services until none is left.
     */
    void run() throws Exception {
        // At most 200 rounds, so services that keep starting each other cannot loop forever.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes the intent it returns, so each is delivered once.
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            deliver(next);
        }
    }

    /**
     * Runs the host until a condition holds, for work on other threads; false on timeout.
     */
    boolean runUntil(java.util.concurrent.Callable<Boolean> done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            run();
            if (done.call()) {
                return true;
            }
            // A short sleep gives the other threads time before the next check.
            Thread.sleep(20);
        }
        return false;
    }
}
