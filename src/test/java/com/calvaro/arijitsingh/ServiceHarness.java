/*
 * Keeps one ServiceController per service class name, created on first start, and delivers every
 * start to that instance with an increasing start id. It registers itself as a local receiver for
 * the given actions and adds each broadcast to a thread-safe list; await() removes from that list.
 * until() loops for up to 10 seconds: it idles the main looper, starts the services the app has
 * queued, checks the condition and sleeps 5 ms. close() destroys the services it started and
 * unregisters the receiver.
 */
package com.calvaro.arijitsingh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs services as Android does (one instance per class, each start delivered to onStartCommand)
 * and collects the local broadcasts of the given actions.
 */
final class ServiceHarness extends BroadcastReceiver {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets broadcasts be added while await() iterates and removes without
     * ConcurrentModificationException.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services, so every start gets a distinct, increasing id.
     */
    private int startId;

    ServiceHarness(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // create() runs once per class; later starts reuse the controller, as Android
                // keeps one instance per service.
                controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    /** Idles the main looper and runs the services started meanwhile until the condition holds. */
    void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Services started through the app by other code are only queued by Robolectric and
            // run here when taken.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) start(started);
            if (condition.getAsBoolean()) return;
        }
        // Reached only when the 10 seconds pass without the condition; lists what arrived to help
        // find what is missing.
        fail(what + " never came; received " + received);
    }

    /** Waits for a broadcast of the action and takes it from those received. */
    Intent await(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        until(action, () -> {
            for (Intent intent : received) {
                // Takes the first matching intent in arrival order, only if remove() succeeds; the
                // array holds the result because a lambda cannot assign a local variable.
                if (action.equals(intent.getAction()) && received.remove(intent)) found[0] = intent;
                if (found[0] != null) return true;
            }
            return false;
        });
        return found[0];
    }

    void close() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
    }
}
