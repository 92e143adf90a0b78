/*
 * Test host that drives AudioCacheService and its helper services by hand. Robolectric only
 * records startService calls, so startServices takes each recorded intent, creates the service
 * once per class and calls onStartCommand with a rising start id. Broadcasts sent from worker
 * threads wait on the main looper and reach appReceiver only when runUntil idles it. Tests
 * therefore wait with runUntil on a condition over received instead of asserting at once. close
 * must run after each test: it destroys the services, unregisters the receivers and resets
 * AudioCacheService's static cacheMaps field to null.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays Android's part and the app's under Robolectric: a device whose storage is mounted; the app
 * starts and binds AudioCacheService and records the broadcasts that it gets; Android starts each
 * service that the app starts (one running instance a class, as Android keeps it) and delivers
 * broadcasts on the main looper.
 */
class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the app received, in delivery order. received(action) filters this list.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * Every start intent handed to a service, in start order, including the ones AudioCacheService
     * sends to its helpers.
     */
    final List<Intent> started = new ArrayList<>();
    /**
     * Holds one instance per service class, as Android keeps for a running service. stop removes
     * the entry.
     */
    private final Map<Class<? extends Service>, Service> running = new HashMap<>();
    final AudioCacheService service;
    /**
     * Shared by all services and never reset, so each onStartCommand gets a larger id than any
     * before it.
     */
    private int startId;

    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final BroadcastReceiver appReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    AndroidHost() {
        // Mounted storage makes DownloadPolicy.isAllowed true for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_CANCELLED,
                AudioCacheService.BROADCAST_SAVED})
            filter.addAction(action);
        // HelperService adds CATEGORY_DEFAULT to its results, and a filter matches only when it
        // lists every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        register(appReceiver, filter);
        app.startService(new Intent(AudioCacheService.ACTION_START).setClass(app, AudioCacheService.class));
        // The start recorded just above is handled here, so service is set before the constructor
        // returns.
        startServices();
        service = (AudioCacheService)running.get(AudioCacheService.class);
    }

    /** Registers a local receiver of the app until close. */
    void register(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The app binds the service and gets it from the binder. */
    AudioCacheService bind() {
        // Unchecked cast. If onBind returns another kind of binder, the test fails here with
        // ClassCastException.
        return ((ServiceBinder<AudioCacheService>)service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** The app sends an action to AudioCacheService. */
    void send(Intent intent) {
        // Only records the start; the service sees it at the next runUntil.
        app.startService(intent.setClass(app, AudioCacheService.class));
    }

    /** Starts each service that the app has started since the last call. */
    private void startServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            // A later start of an already running class goes to the existing instance without
            // create, as Android delivers only onStartCommand then.
            Service instance = running.get(classOf(intent));
            if (instance == null) {
                instance = Robolectric.buildService(classOf(intent), intent).create().get();
                running.put(classOf(intent), instance);
            }
            instance.onStartCommand(intent, 0, ++startId);
        }
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            // setClass set the component, which names the service class. A name that cannot be
            // loaded fails the test.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Starts services and delivers broadcasts until the condition holds; fails after about 20 s. */
    void runUntil(BooleanSupplier done) {
        // 2000 tries with a 10 ms sleep between them give the limit of roughly 20 s. The helpers'
        // worker threads keep working during the sleeps.
        for (int tries = 0; ; tries++) {
            // Starts are handled on every round because services start helpers while handling
            // actions, and those starts are only run here.
            startServices();
            // Runs everything posted to the main looper, which is where LocalBroadcastManager
            // hands broadcasts from worker threads to receivers.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("Timed out", tries < 2000);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Stops a running service, as stopService does. */
    void stop(Class<? extends Service> serviceClass) {
        // onDestroy sets a HelperService's stopped flag, so its queued starts answer CANCELLED.
        Service stopped = running.remove(serviceClass);
        if (stopped != null)
            stopped.onDestroy();
    }

    List<Intent> received(String action) {
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : received)
            if (action.equals(intent.getAction()))
                matching.add(intent);
        return matching;
    }

    List<Intent> started(Class<? extends Service> serviceClass) {
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : started)
            if (serviceClass.getName().equals(intent.getComponent().getClassName()))
                matching.add(intent);
        return matching;
    }

    /** The map in the app's cache file of that name, or null while it can't be read. */
    AudioCacheMap readCacheFile(String name) {
        // A separate map, so polling the file never touches the map the service holds.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getBufferSize(), null);
        try {
            cacheMap.read(app.getFileStreamPath(name));
            return cacheMap;
        } catch (IOException | IllegalArgumentException ex) {
            // A file that does not exist yet throws FileNotFoundException, an IOException, so
            // tests can poll with this until a save has happened.
            return null;
        }
    }

    /** Ends the process: its services stop, and with it go the registered cache maps. */
    void close() throws ReflectiveOperationException {
        // Iterates over a copy because stop removes entries from running.
        for (Class<? extends Service> started : new ArrayList<>(running.keySet()))
            stop(started);
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Reflection is needed because cacheMaps is a private static field. It is set to null so
        // the next host starts with it unset.
        Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
    }
}
