/*
 * Runs ChangeOrientationService under Robolectric against a LoopbackServer and checks what the
 * service does in response: the wake lock, the foreground notification, overlay windows, started
 * activities, toasts, exit broadcasts and whether it stops itself. Most tests call start, which
 * binds the server with a queue of replies before the service is created, so that the service's
 * first report finds a listener. A few tests call create alone to see how the service copes with
 * no server, or with a server they set up themselves. The service reacts on the main looper and on
 * network threads, so checks go through waitFor, which keeps idling the looper until a condition
 * holds. tearDown closes the server and destroys the service so that the next test can bind the
 * same port again.
 */
package com.pridedex.someservice;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChangeOrientationServiceTest {
    /**
     * The shadows of this application record the service's broadcasts, started activities,
     * receivers and window views.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private ServiceController<ChangeOrientationService> controller;

    @After
    public void tearDown() throws IOException {
        if (server != null) {
            server.close();
        }
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Starts the test's server with these replies, then the service. */
    private ChangeOrientationService start(int[]... replies) throws IOException {
        server = new LoopbackServer(replies);
        return create();
    }

    private ChangeOrientationService create() {
        controller = Robolectric.buildService(ChangeOrientationService.class).create();
        return controller.get();
    }

    /** Runs the main looper until the condition holds, for 5 s at the most. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass idles the main looper so posted work runs, then checks the condition, then
        // sleeps 20 ms; returning false after 5000 ms makes the caller's assertTrue fail instead
        // of hanging.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private List<View> overlays() {
        // Overlays are the views added through the window manager, read back from its shadow.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        return windowManager.getViews();
    }

    /**
     * Counts every exit broadcast sent since the test began, not only new ones.
     */
    private long exitBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.p0008.paps.exit".equals(intent.getAction())).count();
    }

    private static PowerManager.WakeLock wakeLock() {
        // The latest wake lock created, which these tests take to be the service's.
        return ShadowPowerManager.getLatestWakeLock();
    }

    @Test
    public void startUpHoldsWakeLockShowsNotificationAndReportsAtOnceThenEverySecond() throws Exception {
        // An AVC encoder with both formats makes the encoder type 9, which appears as the fourth
        // field of each status.
        ColorFormatSelectorTest.addCodec(MediaFormat.MIMETYPE_VIDEO_AVC, true,
                COLOR_FormatYUV420Planar, COLOR_FormatYUV420SemiPlanar);
        ChangeOrientationService service = start();

        assertTrue(wakeLock().isHeld());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Phone Mirror service", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.logo, notification.getSmallIcon().getResId());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));

        // No replies are queued, so each round gets the default reply. The first status arrives
        // within a second, and the next one about a second later, on the same connection 0:
        // {connection 0, orientation 2, screen 20, encoder 9}.
        assertArrayEquals(new int[] {0, 2, 20, 9}, server.statuses.poll(1, TimeUnit.SECONDS));
        assertArrayEquals(new int[] {0, 2, 20, 9}, server.statuses.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void forceLandscapeAddsOneOverlayAndReleaseRemovesIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Two force-landscape replies, then a release. The second force must not add a second
        // overlay.
        start(new int[] {8, 1, 0, 1}, new int[] {8, 1, 0, 1}, new int[] {8, 2, 0, 1});

        assertTrue(waitFor(() -> overlays().size() == 1));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, params.screenOrientation);
        // The fourth status follows the third reply, release: a second overlay would be left behind.
        assertTrue(waitFor(() -> server.statuses.size() >= 4));
        assertTrue(waitFor(() -> overlays().isEmpty()));
    }

    @Test
    public void withoutOverlayPermissionItAsksAndRetriesOnceGranted() throws Exception {
        // Overlay permission is not granted here, so the force-landscape reply should open the
        // overlay-permission screen for this package and show a toast.
        start(new int[] {8, 1, 0, 1});

        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertEquals("package:com.pridedex.someservice", permission.getDataString());
        assertEquals(app.getString(R.string.OpenPermission), ShadowToast.getTextOfLatestToast());
        assertTrue(overlays().isEmpty());

        // Only the default reply follows the first one, yet an overlay appears once permission is
        // granted, so the service must keep the landscape request and act on it in a later round.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(waitFor(() -> overlays().size() == 1));
    }

    /** A window manager that refuses the overlay, as newer platforms refuse its window type. */
    @Implements(WindowManagerImpl.class)
    public static class RefusingWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Each addView throws the platform's BadTokenException, so no overlay is ever added.
            throw new WindowManager.BadTokenException("permission denied for window type 2006");
        }
    }

    @Test
    @Config(shadows = RefusingWindowManager.class)
    public void refusedOverlayLeavesNothingForReleaseOrDestroyToRemove() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // A force reply that fails with a refused overlay, then a release. A third status proves
        // the service kept polling, and destroy must not fail while removing a view that was never
        // added.
        start(new int[] {8, 1, 0, 1}, new int[] {8, 2, 0, 1});

        assertTrue(waitFor(() -> server.statuses.size() >= 3));
        controller.destroy();
    }

    @Test
    public void keepAwakeTakesTheWakeLockAgainAndQuitReleasesItAndStops() throws Exception {
        // The keep-awake reply acquires the lock a second time, after the acquire at start-up,
        // which makes getTimesHeld 2. The reply with 100 then makes the service release the lock
        // and stop.
        ChangeOrientationService service = start(new int[] {8, 0, 20, 1}, new int[] {8, 100, 0, 1});
        PowerManager.WakeLock lock = wakeLock();

        assertTrue(waitFor(() -> shadowOf(lock).getTimesHeld() == 2));
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()));
        assertFalse(lock.isHeld());
    }

    @Test
    public void commandTenReplyStopsTheService() throws Exception {
        // A reply that is a bare command 10 with an empty payload.
        ChangeOrientationService service = start(new int[] {10});

        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()));
        assertFalse(wakeLock().isHeld());
    }

    @Test
    public void threeFailedRoundsBroadcastExitAndStop() throws Exception {
        // With no server listening, every connection fails. Three failed rounds give one exit
        // broadcast each, and then the service stops and releases its wake lock.
        ChangeOrientationService service = create();

        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()));
        assertEquals(3, exitBroadcasts());
        assertFalse(wakeLock().isHeld());
    }

    @Test
    public void oneLateReplyThenGoodOnesKeepsTheServiceRunning() throws Exception {
        // The first reply is held back 1.5 s, and the service counts that round as failed, sending
        // one exit broadcast. Later replies come at once, and at least four statuses show that the
        // service carried on.
        server = new LoopbackServer();
        server.lateReplyMillis.set(1500);
        ChangeOrientationService service = create();

        assertTrue(waitFor(() -> server.statuses.size() >= 4));
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(1, exitBroadcasts());
    }

    /** Sends a screen broadcast and returns the status that it makes the service send on a connection of its own. */
    private int[] statusAfter(String action) throws InterruptedException {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        for (long end = System.currentTimeMillis() + 900; System.currentTimeMillis() < end; ) {
            int[] status = server.statuses.poll(50, TimeUnit.MILLISECONDS);
            if (status != null && status[0] != 0) {
                return status;
            }
        }
        fail("no status on a new connection after " + action);
        return null;
    }

    @Test
    public void screenOffAndOnReportAtOnceOnNewConnections() throws Exception {
        start();
        // Waiting for the first status makes sure connection 0 exists before the broadcasts.
        assertNotNull(server.statuses.poll(1, TimeUnit.SECONDS));

        int[] off = statusAfter(Intent.ACTION_SCREEN_OFF);
        // The screen field is 21 after screen-off and 20 after screen-on, and each report comes on
        // a connection of its own, so the connection ids differ.
        assertEquals(21, off[2]);
        int[] on = statusAfter(Intent.ACTION_SCREEN_ON);
        assertEquals(20, on[2]);
        assertNotEquals(off[0], on[0]);
    }

    @Test
    public void destroyStopsPollingUnregistersRemovesOverlayAndCancelsNotification() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        start(new int[] {8, 1, 0, 1});
        assertTrue(waitFor(() -> overlays().size() == 1));

        // Destroying the service must remove the overlay, unregister the screen receiver, cancel
        // notification 2 and release the wake lock.
        controller.destroy();
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
        assertFalse(wakeLock().isHeld());
        // Clearing drops statuses sent before destroy; then 1.5 s of silence, longer than the
        // one-second period, shows that polling has stopped.
        server.statuses.clear();
        assertNull(server.statuses.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void bindHandsOutTheLocalBinderHoldingTheService() {
        ChangeOrientationService service = create();

        // onBind returns a LocalBinder whose service field is this very instance.
        assertSame(service, ((LocalBinder) service.onBind(new Intent())).service);
    }
}
