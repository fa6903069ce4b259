/*
 * Checks what happens at boot: a boot-completed broadcast must leave a repeating wake-up alarm
 * that starts the Checker service. Once run, that service stores the answer of a flag endpoint in
 * GloabalClass.mServerFlag. Each test resets the flag to old, takes the alarm's intent from the
 * shadow alarm manager, runs Checker with it until it stops itself, and then reads the flag.
 */
package startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import dralerix.Checker;
import dralerix.GloabalClass;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /**
     * Only the first test starts it, on loopback port 8089.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppRun.freshDevice();
        // A known starting value, so a test can tell whether Checker changed the flag.
        GloabalClass.mServerFlag = "old";
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bootSchedulesCheckerThatStoresServerFlag() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        // Answers any request to /flag with status 200 and the body on.
        server.createContext("/flag", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "on".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        runChecker(bootAlarmIntent());
        assertEquals("on", GloabalClass.mServerFlag);
    }

    @Test
    public void unreachableServerLeavesFlag() throws Exception {
        // With no server listening, the flag must keep old.
        runChecker(bootAlarmIntent());
        assertEquals("old", GloabalClass.mServerFlag);
    }

    /** Boots the device and returns the intent of the alarm it leaves. */
    private Intent bootAlarmIntent() {
        // Clock reads before and after the broadcast bound the trigger time, which must lie 60000
        // ms after the alarm was set: before = 1000 and after = 1005 allow 61000 to 61005.
        long before = System.currentTimeMillis();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRun.idle();
        long after = System.currentTimeMillis();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);
        // The alarm repeats every 600000 ms, ten minutes.
        assertEquals(600000, alarm.getIntervalMs());
        // The pending intent's saved intent must target Checker.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Checker.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void runChecker(Intent intent) throws Exception {
        // Start flags 0 and start id 1 play the part of the alarm starting the service.
        ServiceController<Checker> controller = Robolectric.buildService(Checker.class, intent).create().startCommand(0, 1);
        final Checker service = controller.get();
        // Waits until Checker has called stopSelf, then destroys it.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        controller.destroy();
    }
}
