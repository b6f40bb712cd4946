package com.quaranor.bridge;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Test helper: a new process for the bridge's statics, and waiting for its threads. */
final class Host {

    private Host() {
    }

    /** Each test is a new process: the class forgets the app of the test before. */
    static void forgetApp(Class<?> owner) throws Exception {
        Field app = owner.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, null);
    }

    /** Waits (10 s at most) until a background thread has done what is asked. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }
}
