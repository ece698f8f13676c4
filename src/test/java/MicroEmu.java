/*
 * Runs MicroEmulator with no window so that MIDP code can run under JUnit. init builds a device
 * context only once, with a 176x208 resizable J2SE device, an in-memory record store and an
 * off-screen display component. It then registers a dummy MIDlet as the current one. register
 * makes a MIDlet current for every thread. flush waits for the event thread to run what is already
 * queued, and clearRms deletes every in-memory store.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Headless MicroEmulator 2.0.4 for JUnit: 176x208 J2SE device, in-memory RMS, a dummy MIDlet. No window. */
public final class MicroEmu {
    /** Off-screen "screen": after a repaint of the current Displayable, getDisplayImage() holds its pixels. */
    public static final NoUiDisplayComponent SCREEN = new NoUiDisplayComponent();
    /**
     * Created by the first init and returned by each later one, so the emulator's setup runs once
     * per JVM.
     */
    private static MIDlet dummy;

    /** Idempotent. Makes the dummy MIDlet the current one again and returns it. */
    public static synchronized MIDlet init() {
        // Later calls register the dummy again, because a MIDlet registered in between would
        // otherwise stay current.
        if (dummy != null) return register(dummy);
        // The context gives the emulator its off-screen screen, input, display and fonts. It loads
        // resources from the test classpath and turns down every platform request.
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return SCREEN; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return MicroEmu.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx);
        // RMS is held in memory, so saves made by a test never reach the disk, and clearRms can
        // empty them.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        // These arguments size the device at 176 by 208 pixels.
        common.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "176", "208")),
                null, J2SEDevice.class);
        dummy = register(new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean unconditional) { }
        });
        return dummy;
    }

    /** Call right after constructing a MIDlet: makes it current for every thread. */
    public static <M extends MIDlet> M register(M midlet) {
        // Clearing the per-thread context makes lookups fall back to the current MIDlet set on the
        // next line, so each thread sees that MIDlet.
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    /** Waits until every event queued so far on the MIDP event thread has run. */
    public static void flush(Display display) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so counting down here means they have
        // all run.
        display.callSerially(new Runnable() { public void run() { done.countDown(); } });
        // After 5 seconds of waiting, the event thread is taken as stuck, and the call fails
        // instead of hanging the test.
        if (!done.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("event-thread stuck");
    }

    /** Empties all in-memory RecordStores. */
    public static void clearRms() {
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
    }
}
