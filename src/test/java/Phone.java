import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Runs the MIDlet jar in MicroEmulator 2.0.4, headless and in this JVM, and plays it like a player.
 * Keys: "0".."9", "*", "#", "UP", "DOWN", "LEFT", "RIGHT", "SELECT", "SOFT1" (left soft), "SOFT2" (right soft).
 * The game's objects come from MicroEmulator's MIDlet class loader, so tests reach them with field/set/call.
 */
public final class Phone {
    private static final StringBuffer LOG = new StringBuffer();
    private static boolean logging;
    private static Displayable hidden;

    private Phone() {}

    /** Starts the jar on a fresh phone (empty record stores); returns once startApp has run and its screen shows. */
    public static void start(String jarPath) {
        if (!logging) {
            logging = true;
            Logger.addAppender(e -> { // the MIDlet's System.out/err and printStackTrace, and MicroEmulator's log
                StringWriter s = new StringWriter().append(e.getMessage()).append('\n');
                if (e.getThrowable() != null) e.getThrowable().printStackTrace(new PrintWriter(s));
                LOG.append(s);
            });
        }
        end();
        if (DeviceFactory.getDevice() != null) { // MicroEmulator keeps its device: forget keys left down
            ((List<?>) field(input(), "repeatModeKeyCodes")).clear();
        }
        Headless.main(new String[] {"--logCallLocation", "false", jarPath});
        flush(); // setCurrent takes effect on the event thread
    }

    /** Ends the MIDlet if it still runs and starts it again on the same phone: record stores are kept. */
    public static void restart() {
        end();
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        flush();
    }

    /** True once the MIDlet has called notifyDestroyed (MicroEmulator then runs its launcher; it never exits). */
    public static boolean ended() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null || m instanceof Launcher;
    }

    public static MIDlet midlet() {
        if (ended()) throw new IllegalStateException("the MIDlet has ended");
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The Displayable on the screen, i.e. the game's canvas (null while none shows). */
    public static Displayable canvas() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Returns once the MIDlet's event thread has delivered keyPressed. */
    public static void press(String key) {
        input().buttonPressed(button(key), '\0');
        flush();
    }

    /** MicroEmulator sends keyReleased from a timer 50 ms after the button goes up; this waits for it. */
    public static void release(String key) {
        input().buttonReleased(button(key), '\0');
        CountDownLatch timerRan = new CountDownLatch(1);
        Phone.<Timer>field(input(), "keyReleasedDelayTimer").schedule(new TimerTask() {
            public void run() {
                timerRan.countDown();
            }
        }, 60);
        await(timerRan);
        flush();
    }

    public static void tap(String key) {
        hold(key, 60);
    }

    public static void hold(String key, long ms) {
        press(key);
        sleep(ms);
        release(key);
    }

    /** The phone hides the MIDlet: a system screen covers the canvas (hideNotify), then pauseApp. */
    public static void pause() {
        hidden = canvas();
        display().setCurrent(new Form("Call"));
        flush();
        access().pauseApp();
    }

    /** The phone gives the MIDlet back: startApp, then the canvas shows again (showNotify). */
    public static void resume() {
        unchecked(() -> { access().startApp(); return null; });
        display().setCurrent(hidden);
        flush();
    }

    /** Everything logged so far, MIDlet output and stack traces included, one message a line. */
    public static String log() {
        return LOG.toString();
    }

    public static void clearLog() {
        LOG.setLength(0);
    }

    /** Polls until the condition holds; after timeoutMs fails with the end of the log. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        RuntimeException last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean()) return;
                last = null;
            } catch (RuntimeException e) {
                last = e;
            }
            sleep(10);
        }
        String log = log();
        throw new AssertionError("condition not met in " + timeoutMs + " ms; log ends:\n"
                + log.substring(Math.max(0, log.length() - 3000)), last);
    }

    public static void sleep(long ms) {
        unchecked(() -> { Thread.sleep(ms); return null; });
    }

    /** Saves the emulated display (176x220) as a PNG. */
    public static void screenshot(String path) {
        unchecked(() -> ImageIO.write(screen(), "png", new File(path)));
    }

    /** A copy of the emulated display (176x220); a paint running meanwhile may be half in it. */
    public static BufferedImage screen() {
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img.getImage(), 0, 0, null);
        return copy;
    }

    /** A class of the MIDlet jar, e.g. for a static field: field(type("GamePref"), "name"). */
    public static Class<?> type(String name) {
        return unchecked(() -> Class.forName(name, true, midlet().getClass().getClassLoader()));
    }

    /** Reads a field, also private, inherited or static (obj may then be a Class). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object obj, String name) {
        return unchecked(() -> (T) findField(obj, name).get(obj instanceof Class ? null : obj));
    }

    public static void set(Object obj, String name, Object value) {
        unchecked(() -> { findField(obj, name).set(obj instanceof Class ? null : obj, value); return null; });
    }

    /** Calls a method, also private, inherited or static (obj may then be a Class), on the calling thread. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object obj, String name, Object... args) {
        for (Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    // a method handle, since after 15 Method.invoke calls the JDK defines an accessor
                    // class in the MIDlet's class loader, which cannot see the JDK's internals
                    try {
                        MethodHandle h = MethodHandles.lookup().unreflect(m);
                        if (!Modifier.isStatic(m.getModifiers())) h = h.bindTo(obj);
                        return (T) h.invokeWithArguments(args);
                    } catch (RuntimeException | Error e) {
                        throw e;
                    } catch (Throwable e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " for these arguments in " + obj);
    }

    private static Field findField(Object obj, String name) {
        for (Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + obj);
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) return false;
        for (int i = 0; i < params.length; i++) {
            Class<?> p = MethodType.methodType(params[i]).wrap().returnType(); // int -> Integer
            if (args[i] == null ? params[i].isPrimitive() : !p.isInstance(args[i])) return false;
        }
        return true;
    }

    /** Closes a running MIDlet as the phone does: destroyApp(true), then notifyDestroyed if the MIDlet did not. */
    private static void end() {
        if (MIDletBridge.getMicroEmulator() == null || ended()) return;
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        MIDletContext context = MIDletBridge.getMIDletContext(m);
        unchecked(() -> { MIDletBridge.getMIDletAccess(m).destroyApp(true); return null; });
        if (!ended()) m.notifyDestroyed();
        // the MIDlet's own threads may still call notifyDestroyed, which would end the next MIDlet
        long end = System.currentTimeMillis() + 5000;
        while (MIDletThread.hasRunningThreads(context) && System.currentTimeMillis() < end) sleep(10);
    }

    /** Waits until the event thread has handled the events queued so far and those they queue in turn. */
    private static void flush() {
        for (int round = 0; round < 2; round++) { // e.g. setCurrent's show event queues the hideNotify event
            DisplayAccess display = display();
            if (display == null || ended()) return; // an ending MIDlet's event thread is cancelled
            CountDownLatch done = new CountDownLatch(1);
            display.getDisplay().callSerially(done::countDown);
            await(done);
        }
    }

    private static void await(CountDownLatch latch) {
        long end = System.currentTimeMillis() + 5000;
        unchecked(() -> {
            while (!latch.await(10, TimeUnit.MILLISECONDS) && !ended() && System.currentTimeMillis() < end) {
                // wait
            }
            return null;
        });
    }

    private static <T> T unchecked(Callable<T> step) {
        try {
            return step.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet());
    }

    private static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(String key) {
        String name = key.equals("*") ? "ASTERISK" : key.equals("#") ? "POUND" : key;
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getName().equals(name)) return (J2SEButton) b;
        }
        throw new IllegalArgumentException("no phone key " + key);
    }
}
