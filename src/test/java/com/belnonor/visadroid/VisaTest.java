/*
 * Tests of the library's Visa calls against the instance the application created and its resource
 * manager session viMainSession. The helpers open and query assert VI_SUCCESS at each step, so a
 * failing open, write or read stops the test there. The tests use sessions on USBTMC, legacy USB
 * and HiSLIP sensors and cover error codes, asynchronous IO with handlers and events, the removal
 * event, resource finding and pausing the scan. Two tests build an NrpDevice and a
 * NetworkHiSLIPDevice directly, against a proxy connection and a scripted socket peer.
 */
package com.belnonor.visadroid;

import android.hardware.usb.UsbDevice;

import com.belnonor.android.nrpdriver.AppTestBase;
import com.belnonor.stubs.UsbSensors;
import com.belnonor.visadroid.ConnectionController.NetworkController.NetworkHiSLIPDevice;
import com.belnonor.visadroid.DeviceManager.DeviceConnection;
import com.belnonor.visadroid.DeviceManager.NrpDevice;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The library's public calls, with the Visa that PowerViewerApplication creates. */
public class VisaTest extends AppTestBase {

    /** Records every event a handler gets. */
    private static class Recorder implements ViHandler {
        /**
         * Handlers are called from other threads while the test thread polls the size, so the list
         * must be thread-safe.
         */
        final List<Object[]> events = new CopyOnWriteArrayList<Object[]>();

        @Override
        public void onDeviceEvent(ViSession session, int eventID, JobID jobID, String message) {
            // The tests read this array by index: session, event ID, job ID, message.
            events.add(new Object[]{session, eventID, jobID, message});
        }
    }

    private Visa visa() {
        return app.visa;
    }

    private ViSession open(String resource) {
        ViSession vi = new ViSession();
        // Access mode 0 and an open timeout of 1000 ms. The first test shows that mode 1 is
        // refused.
        assertEquals(Visa.VI_SUCCESS, visa().viOpen(app.viMainSession, resource, 0, 1000, vi));
        return vi;
    }

    private String query(ViSession vi, String command) {
        assertEquals(Visa.VI_SUCCESS, visa().viWrite(vi, command, command.length()));
        StringBuffer answer = new StringBuffer();
        assertEquals(Visa.VI_SUCCESS, visa().viRead(vi, answer));
        return answer.toString();
    }

    @Test
    public void openWriteReadClearAndCloseATmcSensor() {
        plugTmc(1e-3);
        waitForResources(1);
        ViSession vi = open(TMC_RES);
        assertEquals(TMC_IDN + "\n", query(vi, "*IDN?\n"));
        assertEquals(Visa.VI_SUCCESS, visa().viClear(vi));
        assertEquals(Visa.VI_SUCCESS, visa().viClose(vi));
        assertEquals(Visa.VI_ERROR_INV_OBJECT, visa().viWrite(vi, "*IDN?\n", 6));

        assertEquals(Visa.VI_ERROR_INV_RSRC_NAME, visa().viOpen(app.viMainSession, "USB0::0x0AAD::0x00FF::1", 0, 1000, new ViSession()));
        assertEquals(Visa.VI_ERROR_INV_ACC_MODE, visa().viOpen(app.viMainSession, TMC_RES, 1, 1000, new ViSession()));
        assertEquals(Visa.VI_ERROR_SYSTEM_ERROR, visa().viOpenDefaultRM(new ViSession()));

        ViSession last = open(TMC_RES);
        // Closing the resource manager first still lets its session be closed once, after which
        // that session is invalid too.
        assertEquals(Visa.VI_SUCCESS, visa().viClose(app.viMainSession));
        assertEquals("closed after the resource manager", Visa.VI_SUCCESS, visa().viClose(last));
        assertEquals(Visa.VI_ERROR_INV_OBJECT, visa().viWrite(last, "*IDN?\n", 6));
    }

    @Test
    public void aClearAfterATimedOutOneSucceeds() {
        final int[] clears = {0};
        DeviceConnection connection = (DeviceConnection) Proxy.newProxyInstance(DeviceConnection.class.getClassLoader(),
                new Class<?>[]{DeviceConnection.class}, (proxy, method, args) -> {
                    // Post-increment: the first ClearDevice call sees 0, throws a TimeoutException
                    // and leaves 1. Every later call sees a non-zero count and falls through.
                    // Methods returning boolean answer true and all others answer null.
                    if (method.getName().equals("ClearDevice") && clears[0]++ == 0) throw new TimeoutException();
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        NrpDevice device = new NrpDevice(connection);
        // NrpDevice turns the timeout into -1. The second clear gives 0, so a failed clear leaves
        // nothing that blocks the next one.
        assertEquals(-1, device.ClearDevice());
        assertEquals(0, device.ClearDevice());
    }

    @Test
    public void aHiSlipDeviceThatNeverAnswersTheAsyncInitializeIsNotOpened() throws Exception {
        // Port 0 takes any free port on the loopback address; the backlog of two covers the
        // synchronous and the asynchronous channel.
        ServerSocket silent = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        Thread peer = new Thread(() -> {
            try {
                Socket sync = silent.accept();
                new DataInputStream(sync.getInputStream()).readFully(new byte[16 + 7]); // Initialize "HISLIP0"
                // An InitializeResponse header: "HS", type 1, control 0, parameter 0x01000001
                // (version 1.0 in the upper half, session ID 1 in the lower) and a payload length
                // of zero. This is the layout HiSlipSensorServer sends.
                sync.getOutputStream().write(new byte[]{'H', 'S', 1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0});
                silent.accept(); // the asynchronous channel, never answered
            } catch (IOException e) {
                // the test ended
            }
        });
        peer.setDaemon(true);
        peer.start();
        NetworkHiSLIPDevice device = new NetworkHiSLIPDevice(InetAddress.getLoopbackAddress().getHostAddress(), silent.getLocalPort(), null, null);
        assertFalse("clear of a device that is not open", device.ClearDevice(100));
        final boolean[] refused = {false};
        // The open runs on its own daemon thread and is joined for at most 5 s, so an open that
        // hangs cannot block the test run; refused is read after the join.
        Thread opening = new Thread(() -> {
            try {
                device.OpenDevice(1000);
            } catch (IOException e) {
                refused[0] = true;
            }
        });
        opening.setDaemon(true);
        opening.start();
        opening.join(5000);
        silent.close();
        // OpenDevice, with its 1000 ms timeout, must have thrown an IOException because the
        // asynchronous channel never answered.
        assertTrue("the open gave up", refused[0]);
        assertFalse(device.isDeviceOpen());
    }

    @Test
    public void legacyAndNetworkSensorsAnswerThroughTheSameCalls() throws Exception {
        plugLegacy(1e-3);
        startNetworkSensor(1e-3);
        waitForResources(2);
        assertEquals(LEGACY_IDN + "\n", query(open(LEGACY_RES), "*IDN?\n"));
        assertEquals("ROHDE&SCHWARZ,NRP-Z86,101236,02.20\n", query(open(NET_RES), "*IDN?\n"));
    }

    @Test
    public void asyncIoReachesTheInstalledHandlerWithTheCallersJobId() throws Exception {
        plugTmc(1e-3);
        waitForResources(1);
        ViSession vi = open(TMC_RES);
        open(TMC_RES); // a second session without IO events gets no call
        Recorder handler = new Recorder();
        assertEquals(Visa.VI_SUCCESS, visa().viInstallHandler(vi, Visa.VI_EVENT_IO_COMPLETION, handler, 0));
        // The handler is called only once it is both installed and enabled with the VI_HNDLR
        // mechanism.
        assertEquals(Visa.VI_SUCCESS, visa().viEnableEvent(vi, Visa.VI_EVENT_IO_COMPLETION, Visa.VI_HNDLR, 0));

        JobID read = new JobID();
        // The write's JobID is dropped; the wait below expects exactly one call, and it must carry
        // the read's JobID.
        assertEquals(Visa.VI_SUCCESS, visa().viWriteAsync(vi, "*IDN?\n", 6, new JobID()));
        assertEquals(Visa.VI_SUCCESS, visa().viReadAsync(vi, read));
        waitFor("the IO handler", () -> handler.events.size() == 1);
        Object[] event = handler.events.get(0);
        assertSame(vi, event[0]);
        assertEquals(Visa.VI_EVENT_IO_COMPLETION, event[1]);
        // assertSame checks that the handler receives the caller's JobID object itself, with the
        // data read as the message.
        assertSame(read, event[2]);
        assertEquals(TMC_IDN + "\n", event[3]);

        // Disabling keeps the handler installed. The async IO below still runs, and half a second
        // later the count must still be one.
        assertEquals(Visa.VI_SUCCESS, visa().viDisableEvent(vi, Visa.VI_EVENT_IO_COMPLETION, Visa.VI_HNDLR));
        visa().viWriteAsync(vi, "*IDN?\n", 6, new JobID());
        visa().viReadAsync(vi, new JobID());
        Thread.sleep(500);
        assertEquals("no call while IO events are off", 1, handler.events.size());
        assertEquals(Visa.VI_SUCCESS, visa().viUninstallHandler(vi, Visa.VI_EVENT_IO_COMPLETION, handler, 0));
        assertEquals(Visa.VI_ERROR_INV_HNDLR_REF, visa().viUninstallHandler(vi, Visa.VI_EVENT_IO_COMPLETION, handler, 0));
    }

    @Test
    public void eventCallsRefuseWhatTheyDoNotSupport() {
        ViSession vi = new ViSession();
        // The session was never opened; only the event, mechanism and handler arguments vary. IO
        // completion takes only VI_HNDLR, trigger events are refused, and VI_ALL_MECH on disable
        // is refused.
        assertEquals(Visa.VI_ERROR_INV_MECH, visa().viEnableEvent(vi, Visa.VI_EVENT_IO_COMPLETION, Visa.VI_QUEUE, 0));
        assertEquals(Visa.VI_ERROR_INV_EVENT, visa().viEnableEvent(vi, Visa.VI_EVENT_TRIG, Visa.VI_HNDLR, 0));
        assertEquals(Visa.VI_ERROR_INV_MECH, visa().viDisableEvent(vi, Visa.VI_EVENT_EXCEPTION, Visa.VI_ALL_MECH));
        // A null handler gives VI_ERROR_INV_OBJECT, and a handler that was never installed cannot
        // be removed.
        assertEquals(Visa.VI_ERROR_INV_OBJECT, visa().viInstallHandler(vi, Visa.VI_EVENT_IO_COMPLETION, null, 0));
        assertEquals(Visa.VI_ERROR_INV_EVENT, visa().viInstallHandler(vi, Visa.VI_EVENT_SERVICE_REQ, new Recorder(), 0));
        assertEquals(Visa.VI_ERROR_INV_HNDLR_REF, visa().viUninstallHandler(vi, Visa.VI_EVENT_IO_COMPLETION, new Recorder(), 0));
    }

    @Test
    public void removingADeviceRaisesAnExceptionEvent() {
        plugTmc(1e-3);
        waitForResources(1);
        ViSession vi = open(TMC_RES);
        Recorder handler = new Recorder();
        visa().viInstallHandler(vi, Visa.VI_EVENT_EXCEPTION, handler, 0);
        visa().viEnableEvent(vi, Visa.VI_EVENT_EXCEPTION, Visa.VI_HNDLR, 0);
        Recorder io = new Recorder(); // removing it keeps the exception handler
        visa().viInstallHandler(vi, Visa.VI_EVENT_IO_COMPLETION, io, 0);
        // Removing the IO handler must not drop the exception handler, which still gets the
        // removal event below.
        assertEquals(Visa.VI_SUCCESS, visa().viUninstallHandler(vi, Visa.VI_EVENT_IO_COMPLETION, io, 0));
        assertTrue(visa().isRessourceReachable(TMC_RES));

        UsbDevice device = app.getSystemService(android.hardware.usb.UsbManager.class).getDeviceList().values().iterator().next();
        UsbSensors.unplug(app, device);
        waitFor("the exception event", () -> handler.events.size() == 1);
        assertEquals(Visa.VI_EVENT_EXCEPTION, handler.events.get(0)[1]);
        assertEquals(String.valueOf(Visa.DEVICE_REMOVED), handler.events.get(0)[3]);
        assertFalse(visa().isRessourceReachable(TMC_RES));
        assertEquals(Visa.VI_ERROR_INV_RSRC_NAME, visa().viOpen(app.viMainSession, TMC_RES, 0, 1000, new ViSession()));
    }

    @Test
    public void aLegacySensorUnpluggedBeforeItsDetachIsDeliveredCrashesNoThread() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any thread that dies with an uncaught exception lands in crashes. The previous default
        // handler is restored in finally so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            plugLegacy(1e-3);
            waitForResources(1);
            open(LEGACY_RES);
            UsbSensors.unplug(app, app.getSystemService(android.hardware.usb.UsbManager.class).getDeviceList().values().iterator().next());
            Thread.sleep(300); // the polling thread sees the device gone before the broadcast
            waitFor("the legacy sensor leaves", () -> !visa().isRessourceReachable(LEGACY_RES));
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void findListsTheMatchingResourcesOneByOne() throws Exception {
        plugTmc(1e-3);
        plugLegacy(1e-3);
        startNetworkSensor(1e-3);
        waitForResources(3);
        Vector<String> list = new Vector<String>();
        ViRetInt count = new ViRetInt(0);
        StringBuffer resource = new StringBuffer();
        // The pattern is a regular expression. "USB.*" matches the two USB sensors but not the
        // network one, so the count is 2 and the first name is written into resource.
        assertEquals(Visa.VI_SUCCESS, visa().viFindRsrc(app.viMainSession, "USB.*", list, count, resource));
        assertEquals(2, count.getMyValue());
        String first = resource.toString();
        resource.setLength(0);
        assertEquals(Visa.VI_SUCCESS, visa().viFindNext(list, resource));
        assertTrue(first.startsWith("USB0::") && resource.toString().startsWith("USB0::") && !first.equals(resource.toString()));
        assertEquals(Visa.VI_ERROR_RSRC_NFOUND, visa().viFindNext(list, resource));
        // "?*INSTR" starts with a quantifier that has nothing to repeat, so it cannot be compiled
        // as a regular expression.
        assertEquals("a VISA wildcard is no regular expression", Visa.VI_ERROR_INV_EXPR,
                visa().viFindRsrc(app.viMainSession, "?*INSTR", list, count, resource));
    }

    @Test
    public void pauseStopsListeningAndResumeFindsWhatCameMeanwhile() throws Exception {
        visa().viEnableBackgroundScan();
        visa().viPause();
        plugTmc(1e-3);
        // About half a second (25 × 20 ms) of running the main looper, time in which an unpaused
        // scan could have noticed the plug.
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
        assertFalse("found while paused", visa().isRessourceReachable(TMC_RES));
        // Resuming takes the application as context; the wait then shows that the device plugged
        // while paused is found.
        visa().viResume(app);
        waitForResources(1);
        visa().viDisableBackgroundScan();
        assertEquals(TMC_IDN + "\n", query(open(TMC_RES), "*IDN?\n"));
    }
}
