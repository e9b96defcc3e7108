/*
 * Resets two singletons by reflection before each test. After each test it stops the Syncer and
 * keeps moving the main looper until no other thread has a frame of the app or the toolkit on its
 * stack.
 */
package nl.brinemex.BestDealsBySodexo;

import com.telnetro.brinemex.toolkit.BOXService;

import java.lang.reflect.Field;
import java.util.Arrays;

import nl.brinemex.BestDealsBySodexo.helpers.GCMHelper;

import org.junit.After;
import org.junit.Before;

/**
 * A test of the app: each starts as a new process would, with the app's singletons empty, and
 * ends with the Syncer stopped, once the app's background work (requests, downloads) has come
 * back to the main looper and its animations have ended. Work left running would end in the next
 * test, and an animation cut short there stops nineoldandroids' animations for good.
 */
public abstract class AppCase {

    @Before
    public void newProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[] { BOXService.class, GCMHelper.class }) {
            // Each class must declare a static field named _instance; a missing one fails the test
            // before it starts.
            Field instance = singleton.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void settle() throws InterruptedException {
        // The Syncer is stopped first, so it can't start another run while the loop below waits;
        // with no Syncer there is nothing to stop.
        if (BOXService.getInstance().getSyncer() != null) BOXService.getInstance().getSyncer().stop();
        // The loop repeats because the 5 s of idling can start new background work; it ends only
        // when a check made after idling finds none.
        do {
            App.idleUntil("the app's background work", () -> !_working());
            // the longest animation, the status bar's fade, starts 2 seconds late
            App.idle(5000);
            // The real sleep lets threads woken by the idling show up on their stacks before
            // _working checks again.
            Thread.sleep(200);
        } while (_working());
    }

    private static boolean _working() {
        // A thread counts as working when any of its frames is in the app's or the toolkit's
        // packages; the calling thread is left out because the test's own stack always has such
        // frames.
        return Thread.getAllStackTraces().entrySet().stream()
                .anyMatch(t -> t.getKey() != Thread.currentThread() && Arrays.stream(t.getValue())
                        .anyMatch(f -> f.getClassName().startsWith("com.telnetro") || f.getClassName().startsWith("nl.brinemex")));
    }
}
