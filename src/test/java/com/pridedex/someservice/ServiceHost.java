/*
 * Starts the service the way the platform would: it sends the START broadcast to
 * StartServiceReceiver, takes the service intent that the receiver started, and creates the
 * service from that intent. It then checks every 50 ms, for up to 60 s or until the service stops
 * itself, and prints only changes. These are the wake lock being held or released, screens opened,
 * new toasts, overlays added or removed, and exit broadcasts. It also grants overlay permission
 * whenever a screen opens, and sends screen-off at 3 s and screen-on at 4 s.
 */
package com.pridedex.someservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays Android's part for a run of the service against stubs/StatusServer.java (start that first):
 * `mvn test -Dtest=ServiceHost`. It prints what a user of the phone would see; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Both formats give encoder type 9, as in ChangeOrientationServiceTest.
        ColorFormatSelectorTest.addCodec(MediaFormat.MIMETYPE_VIDEO_AVC, true,
                CodecCapabilities.COLOR_FormatYUV420Planar, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        // The explicit class makes Robolectric deliver the broadcast to the receiver, and idling
        // runs onReceive so that the started service intent is recorded.
        app.sendBroadcast(new Intent("com.pridedex.someservice.START").setClass(app, StartServiceReceiver.class));
        idle();
        ServiceController<ChangeOrientationService> controller =
                Robolectric.buildService(ChangeOrientationService.class, shadowOf(app).getNextStartedService()).create();
        ChangeOrientationService service = controller.get();
        System.out.println("host: notification \"" + shadowOf(service).getLastForegroundNotification()
                .extras.getString("android.title") + "\"");

        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        boolean held = false;
        int overlays = 0;
        int exits = 0;
        int screenEvents = 0;
        String toast = null;
        long start = System.currentTimeMillis();
        // now is the time since start, and the stop check comes before each pass.
        for (long now = 0; now < 60_000 && !shadowOf(service).isStoppedBySelf(); now = System.currentTimeMillis() - start) {
            Thread.sleep(50);
            idle();
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            // The lock is null until it is created. Comparing with held prints each change once,
            // not on every pass.
            if (lock != null && lock.isHeld() != held) {
                held = lock.isHeld();
                System.out.println("host: wake lock " + (held ? "held" : "released"));
            }
            // getNextStartedActivity removes the activity it returns, so each screen is reported
            // once; the granted permission takes effect in a later round of the service.
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (activity != null) {
                System.out.println("host: screen opened " + activity.getAction() + "; the user grants it");
                ShadowSettings.setCanDrawOverlays(true);
            }
            // Only text that differs from the last printed toast is printed.
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("host: toast \"" + toast + "\"");
            }
            // Reports a change in the number of views, one line per change rather than per view.
            int views = windowManager.getViews().size();
            if (views != overlays) {
                System.out.println("host: overlay " + (views > overlays ? "added" : "removed"));
                overlays = views;
            }
            long sent = shadowOf(app).getBroadcastIntents().stream()
                    .filter(i -> "com.p0008.paps.exit".equals(i.getAction())).count();
            // exits counts the lines printed so far and catches up with one line per new
            // broadcast.
            for (; exits < sent; exits++) {
                System.out.println("host: broadcast com.p0008.paps.exit");
            }
            // With screenEvents 0, screen-off is sent once now reaches 3000 ms; with 1, screen-on
            // is sent at 4000 ms. The post-increment picks the action before the count rises, and
            // nothing is sent after two events.
            if (now >= 3000 + 1000 * screenEvents && screenEvents < 2) {
                System.out.println("host: screen " + (screenEvents == 0 ? "off" : "on"));
                app.sendBroadcast(new Intent(screenEvents++ == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            }
        }
        System.out.println(shadowOf(service).isStoppedBySelf() ? "host: the service stopped itself"
                : "host: gave up after 60 s");
        // Destroying the service even after it stopped itself runs its onDestroy, so its cleanup
        // shows before the last line.
        controller.destroy();
        System.out.println("host: service destroyed");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
