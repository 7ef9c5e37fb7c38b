/*
 * Robolectric tests for RBAppTestService, driven the way the app drives it. AppSetup.init with its
 * last argument true records a start intent for the service. The tests replay that intent through
 * a ServiceController, then feed the intents saved in the service's foreground notification back
 * in as later start commands. Each test gets a fresh activity holding a TitledFragment, so the
 * diagnostic report has a known context, fragment and title to list. setUp and tearDown save and
 * restore the default uncaught-exception handler and unregister the activity, because the service
 * installs a crash handler and keeps a static instance that would otherwise carry over into the
 * next test.
 */
package com.zenrirex.testing;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;

import com.zenrirex.app.TitleProvider;
import com.zenrirex.util.AppSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RBAppTestServiceTest {

    /**
     * Gives the report fixed values to look for: the diagnostics file is checked for this class
     * name and for "Title: Screen title".
     */
    public static class TitledFragment extends Fragment implements TitleProvider {
        @Override
        public String getTitle(Context context) {
            return "Screen title";
        }
    }

    private Application app;
    private FragmentActivity activity;
    /**
     * The handler in place before the test; the service puts its crash handler in front of it, so
     * it is put back in tearDown.
     */
    private Thread.UncaughtExceptionHandler originalHandler;

    @Before
    public void setUp() {
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // FileProvider keeps each authority's roots, but every test has its own external dir.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so it is already there when a report lists the
        // activity's fragments.
        activity.getSupportFragmentManager().beginTransaction().add(new TitledFragment(), "t").commitNow();
    }

    @After
    public void tearDown() {
        // Drops the activity the service holds; when that was the last registration the service
        // stops itself and its static instance becomes null, as the first test shows.
        RBAppTestService.unregisterContext(activity);
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    /** Registers the activity the way the app does and runs the service with the started intent. */
    private ServiceController<RBAppTestService> startService() {
        AppSetup.init(activity, "shulcloudapp", 0, true);
        // getNextStartedService takes the recorded intent off the queue; startCommand(0, 1) gives
        // it start id 1, and the later commands in the tests use 2 and 3.
        Intent install = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(RBAppTestService.class, install).create().startCommand(0, 1);
    }

    private Intent savedIntentOfLastNotification(RBAppTestService service, boolean hideAction) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // hideAction picks the first action's PendingIntent (Hide), otherwise the tap intent;
        // getSavedIntent unwraps the Intent inside so a test can replay it with withIntent.
        return shadowOf(hideAction ? n.actions[0].actionIntent : n.contentIntent).getSavedIntent();
    }

    private Intent nextEmailIntent() {
        // The report goes out as a chooser wrapped around the email intent, so the email itself is
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void registrationStartsServiceWithNotificationAndLastUnregisterStopsIt() {
        AppSetup.init(activity, "shulcloudapp", 0, false);
        assertNull(shadowOf(app).getNextStartedService());

        AppSetup.init(activity, "shulcloudapp", 0, true);
        // peek leaves this intent queued, so the getNextStartedService inside startService takes
        // this one first.
        Intent install = shadowOf(app).peekNextStartedService();
        assertEquals(RBAppTestService.class.getName(), install.getComponent().getClassName());
        // Registered twice, the activity is still held once.
        RBAppTestService service = startService().get();
        assertSame(service, RBAppTestService.getInstance());

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Testing Example Congregation", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("v1(1.0)"));
        assertNotNull(n.contentIntent);
        assertEquals("Hide", n.actions[0].title.toString());

        // One unregister after two registrations is enough to stop the service, which is what
        // shows the activity was held only once.
        RBAppTestService.unregisterContext(activity);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(RBAppTestService.getInstance());
    }

    @Test
    public void reportActionOpensEmailChooserWithReportAttached() throws Exception {
        ServiceController<RBAppTestService> controller = startService();
        // Replaying the content intent as start id 2 is how a tap on the notification reaches the
        // service; it asks for a report.
        controller.withIntent(savedIntentOfLastNotification(controller.get(), false)).startCommand(0, 2);

        Intent email = nextEmailIntent();
        assertArrayEquals(RBAppTestService.supportEmails, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Issue Report: Example Congregation v1(1.0)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        Uri report = attachments.get(0);
        assertEquals("content", report.getScheme());
        assertEquals("com.lorlazo.app5968.app_test_service_fileprovider", report.getAuthority());

        // The report is read back from disk rather than through the content URI, and each header
        // below must appear in it.
        File file = new File(activity.getExternalFilesDir("diagnostics"), "Diagnostic Info.txt");
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        for (String section : new String[]{"********* APP *********", "********* DEVICE *********",
                "DisplayMetrics density:", "Device Clock:", "Server Connection:",
                "********* INSTALLED APPS AND SERVICES *********", "RBApp: ",
                "Context: " + FragmentActivity.class.getName(), "Fragment: " + TitledFragment.class.getName(),
                "Title: Screen title", "********* PREFERENCES *********", "********* LOGCAT *********"}) {
            assertTrue(section, text.contains(section));
        }
        // Back to the clickable notification once the chooser is open.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification().contentIntent);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same notification, posted under id 818, keeps its tap intent in NotificationManager
        // as well.
        assertNotNull(shadowOf(nm).getNotification(818).contentIntent);
    }

    @Test
    public void crashHandlerInstalledOnceSendsCrashReportThenCallsPreviousHandler() {
        final List<Throwable> passedOn = new ArrayList<>();
        // Installed before the service starts, so the service's crash handler finds this one as
        // the previous handler and must pass crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        });
        ServiceController<RBAppTestService> controller = startService();
        // A second start command must not wrap the handler again: a doubled chain would send two
        // crash reports and call the recorder twice, which the assertions below rule out.
        controller.startCommand(0, 2);

        RuntimeException crash = new RuntimeException("crash");
        // Calls the current default handler directly, as the runtime would for an uncaught
        // exception, without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals("Crash Report: Example Congregation v1(1.0)", nextEmailIntent().getStringExtra(Intent.EXTRA_SUBJECT));
        // No second chooser was started, so only one report went out.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, passedOn.size());
        assertSame(crash, passedOn.get(0));
    }

    @Test
    public void hideRemovesNotificationForGood() {
        ServiceController<RBAppTestService> controller = startService();
        RBAppTestService service = controller.get();
        // Saved before hiding, because hiding removes the notification that holds this intent.
        Intent report = savedIntentOfLastNotification(service, false);

        controller.withIntent(savedIntentOfLastNotification(service, true)).startCommand(0, 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf(nm).size());

        // A report still goes out, but the notification does not come back.
        controller.withIntent(report).startCommand(0, 3);
        nextEmailIntent();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void reportWithNoContextDoesNothing() {
        // With a null context no chooser is started, whatever the other arguments are.
        RBAppTestService.generateAndSendReport(null, false, RBAppTestService.supportEmails, "Support");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
