/*
 * Calls StartServiceReceiver.onReceive directly and reads the service start that Robolectric
 * recorded, to check that ChangeOrientationService is started.
 */
package com.pridedex.someservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartServiceReceiverTest {

    @Test
    public void anyBroadcastStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // An arbitrary action: the receiver starts the service without looking at the action.
        new StartServiceReceiver().onReceive(app, new Intent("any.action"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChangeOrientationService.class.getName(), started.getComponent().getClassName());
    }
}
