/*
 * Builds dynamic-proxy listeners that log every interface call's arguments by method name, and
 * offers polling waits that advance Robolectric's main looper as real time passes. Each tick
 * pushes the paused looper clock forward by how far device time has fallen behind real time since
 * construction, so delays the code schedules fire close to the wall clock.
 */
package com.dranotia.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Records the calls listeners get, by method name, and waits for them while the main looper runs.
 * The device clock keeps step with the real one from this object's creation on, as the engine's
 * time stamps mix both.
 */
class Calls {
    /**
     * A concurrent map of copy-on-write lists, because proxies may be called on background threads
     * while the test thread reads.
     */
    final Map<String, List<Object[]>> calls = new ConcurrentHashMap<>();
    private final long real0 = System.currentTimeMillis();
    private final long device0 = SystemClock.uptimeMillis();

    @SuppressWarnings("unchecked")
    <T> T listener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object methods such as equals, hashCode and toString are answered by this Calls
            // object and not recorded, so proxies behave in collections and logs.
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            // A no-argument call arrives with null args and is stored as an empty array. The
            // handler always returns null, so listener methods must return void or a reference
            // type; a primitive return would throw.
            calls.computeIfAbsent(method.getName(), k -> new CopyOnWriteArrayList<>()).add(args == null ? new Object[0] : args);
            return null;
        });
    }

    List<Object[]> of(String method) {
        // Gives an immutable empty list for a method never called.
        return calls.getOrDefault(method, List.of());
    }

    /** The first non-null value of the supplier within 30 s. */
    <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls every 50 ms for up to 30 s of wall time, advancing the looper between tries.
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < 30000; Thread.sleep(50)) {
            T v = value.get();
            if (v != null) return v;
            tick();
        }
        // Fails the test, listing the method names that did get calls.
        assertNotNull("nothing came; calls: " + calls.keySet(), null);
        return null;
    }

    /** The arguments of the first call of the method that passes the test. */
    Object[] await(String method, Predicate<Object[]> test) throws InterruptedException {
        // Searches all recorded calls on every poll, so a matching call made before the wait began
        // is found too.
        return await(() -> of(method).stream().filter(test).findFirst().orElse(null));
    }

    void idle(long millis) throws InterruptedException {
        // Keeps the looper in step for the given wall time without waiting for any value.
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < millis; Thread.sleep(50)) tick();
    }

    private void tick() {
        // lag is how far device time trails real time; e.g. 1200 ms real and 1000 ms device
        // elapsed give a 200 ms step. A negative lag becomes 0, as the looper clock cannot go
        // back.
        long lag = (System.currentTimeMillis() - real0) - (SystemClock.uptimeMillis() - device0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(lag, 0)));
    }
}
