/*
 * Keeps the device awake and lets a local server on port 4242 force the screen into landscape. On
 * creation the service takes a wake lock, picks an encoder type, registers a screen receiver,
 * starts polling through PollTask once a second and goes to the foreground. Each poll sends
 * orientation, screenState and encoderType, then reads one reply. The reply's values are posted
 * through handler as the same codes that handleCommand accepts. A reply with command 10, or three
 * failed exchanges in a row, posts the quit code 100, and handleCommand answers that by stopping
 * the service.
 */
package com.pridedex.someservice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

public class ChangeOrientationService extends Service
{
    private final IBinder binder = new LocalBinder(this);
	/**
	 * Set once in onCreate from ColorFormatSelector (8 for planar, 9 for semi-planar, 0 when
	 * nothing was chosen) and sent as the third int of every poll.
	 */
	int encoderType = 0;
	private boolean started = false;
    private View overlayView=null;
    /**
     * Sent as the first int of every poll payload.
     */
    int orientation = 2;
    /**
     * Sent as the second int of every poll payload.
     */
    int screenState = 20;
    Handler handler;
    private PowerManager.WakeLock wakeLock=null ;

    private Timer pollTimer;
    /**
     * A single task instance holds the socket and the failure count, so both persist across the
     * timer's runs.
     */
    private PollTask pollTask = new PollTask();
    private Timer permissionTimer;

    Timer screenTimer;
    public BroadcastReceiver screenReceiver;

    // Commands: 1 = force landscape, 2 = release orientation, 20 = keep screen on, 100 = quit
    void handleCommand(int what) {
        switch (what) {
            case 20:
                // The lock is created once and reused. ACQUIRE_CAUSES_WAKEUP turns the screen on
                // at acquire, and ON_AFTER_RELEASE keeps it lit briefly after release.
                if(wakeLock == null) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "bright");
                }
                if(wakeLock != null) {
                    // Wake locks are reference counted by default, so releasing before acquiring
                    // keeps the count at one however often code 20 arrives, and one release then
                    // frees it.
                    if(wakeLock.isHeld()){
                        wakeLock.release();
                    }
                    wakeLock.acquire();
	            }
                break;
            case 100:
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                // stopSelf leads to onDestroy, which also removes any overlay and releases the
                // lock again if it is still held.
                stopSelf();
                DebugLog.log("DoHandler SCREEN_QUIT");
                break;
            case 1:
                // Only one overlay exists at a time, so a repeated code 1 while one is attached
                // does nothing.
                if (overlayView == null )
                {
                    try{
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
                        {
                            openOverlayPermission();
                            Toast.makeText(this,getString(R.string.OpenPermission),Toast.LENGTH_LONG).show();
                            // The null check stops repeated code 1s from starting more than one
                            // retry timer.
                            if(permissionTimer == null){
                                permissionTimer = new Timer();
                                // Retry once the user has granted the overlay permission
                                permissionTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Checks every second, starting after two seconds. Once
                                        // the permission is granted it posts code 1 so this case
                                        // runs again, and the timer cancels itself so the retry
                                        // happens only once.
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(ChangeOrientationService.this))
                                        {
                                            DebugLog.log("Permission opened, change SCREEN_ORIENTATION_LANDSCAPE!!!");
                                            handler.sendEmptyMessage(1);
                                            permissionTimer.cancel();
                                            permissionTimer =null;
                                        }
                                    }
                                },2 * 1000,1 * 1000);
                            }
                            // This break leaves the switch, so no window is added until the
                            // permission is granted.
                            break;
                        }
                        overlayView = new View(this);
                        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        // An invisible overlay window that requests landscape orientation
                        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(0, 0,
                                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                PixelFormat.RGBX_8888);
                        localLayoutParams.gravity = Gravity.TOP;
                        // The 0 by 0 window is never visible. While it is attached, its landscape
                        // screenOrientation holds the display in landscape, and removing it in
                        // case 2 hands rotation back to the system.
                        localLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        mWindowManager.addView(overlayView, localLayoutParams);
                    }
                    catch (Exception e)
                    {
                        DebugLog.log("Error info:" + e);
                        // A view that was never added must not be removed later.
                        overlayView = null;
                    }
	            }
                break;
            case 2: {
                DebugLog.log(" SCREEN_ORIENTATION_SENSOR!!!!");
                // With no overlay attached, code 2 has no effect, so early or repeated releases
                // are fine.
                if (overlayView != null ) {
                    WindowManager localWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    localWindowManager.removeView(overlayView);
                    overlayView = null;
		        }
	        }
            break;
        }
    }

    @TargetApi(23)
    private void openOverlayPermission() {
        Intent myIntent = new Intent (Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package: URI opens the settings page for this app. NEW_TASK is needed because a
        // Service has no activity task to start the screen in.
        myIntent.setData(Uri.parse("package:" + getPackageName()));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }

    /**
     * Runs on pollTimer's thread, one exchange with the server per run.
     */
    public class PollTask extends TimerTask
    {
    	private Socket s = null;
    	private int failureCount = 0;
        public PollTask(){
        }
        
        /**
         * Command 8 carries three little-endian ints: a command code at 0, a screen code at 4 and
         * a flag at 8. getInt reads absolute indices within payloadLength, so the payload needs at
         * least 12 bytes.
         */
        private void handlePacket(Packet cmd) {
            DebugLog.log("cmd.iCmd = " + cmd.command);
            if (8 == cmd.command) {
                ByteBuffer buffer = ByteBuffer.wrap(cmd.payload, 0, cmd.payloadLength);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
               	int value1 = buffer.getInt(0);
				int value2 = buffer.getInt(4);
				// With a non-zero flag, the first int is posted as a code unless it is 3, and a
				// second int of 20 also posts keep-screen-on. A zero flag only counts a failure.
				// For ints 1, 20, 1 this posts 1 and then 20: force landscape, then refresh the
				// wake lock.
				if( 0 != buffer.getInt(8)) {
					if( 3 != value1 ) {
						handler.sendEmptyMessage((byte) value1);
					}
					
				    if (20 == value2) {
				        handler.sendEmptyMessage(20);
					}

				}
				else {
						failureCount++;
				}
            }
            else if( 10 == cmd.command ) {
            	// This pushes the count past the quit threshold, so the same round ends by posting
            	// 100.
            	failureCount = 10;
            }
        }
        @Override
        public void run(){
            synchronized (this)
            {
                try{
                    if (s == null)
                    {
                        // The socket is connected on first use and kept open. The one-second read
                        // timeout makes a silent server throw SocketTimeoutException, an
                        // IOException that counts as a failure.
                        s = new Socket("127.0.0.1", 4242);
                        s.setSoTimeout(1 * 1000);
                    }

                    initialize();

                    // Report orientation, screen state and encoder type to the local server
                    Packet cmd = new Packet();
                    cmd.command = 7;
                    // The payload holds orientation, screenState and encoderType, each as a
                    // little-endian int.
                    cmd.payload = new byte[12];                    
                    cmd.writeIntLittleEndian(cmd.payload, 0, orientation);
					cmd.writeIntLittleEndian(cmd.payload, 4, screenState);
					cmd.writeIntLittleEndian(cmd.payload, 8, encoderType);
                    cmd.sendPayload(s);
        			
        			Packet reply = new Packet();
                    reply.receive(s);

                    // Any complete round trip resets the count, so quitting takes three failed
                    // rounds in a row; the reply's own verdict (command 10, a zero flag) then stands.
                    failureCount = 0;
                    handlePacket(reply);
                }
                catch (IOException e) {
                	// Any connect, send or receive error lands here. The socket is dropped and the
                	// exit broadcast goes out on every failed round, not just the third.
                	failureCount++;
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException bug) {
                            bug.printStackTrace();
                        }
                        // The next round connects again.
                        s = null;
                    }
                    sendBroadcast(new Intent("com.p0008.paps.exit"));
                }

                DebugLog.log("failureCount=" + failureCount);
                // Clamping to 3 stops the count from growing while rounds keep failing, and each
                // such round posts 100 again.
                if ( failureCount > 2 ) {
                	failureCount = 3;
                    handler.sendEmptyMessage(100);
                }

            }
        }
    }

    @Override
    public IBinder onBind(Intent paramIntent)
    {
        return binder;
    }
    
	public void initialize() 
	{
	
	}

    @Override
    public void onCreate()
    {
        DebugLog.log("onCreate");
        super.onCreate();
		// The started flag makes a second onCreate do nothing and pairs with the check in
		// onDestroy, so teardown runs only after setup.
		if (!started) {
			started = true;
			initialize();
	        // The wake lock is taken by a direct call because handler does not exist yet at this
	        // point.
	        handleCommand(20);
			
	        ColorFormatSelector selector = new ColorFormatSelector();
            // The constructor already ran the codec search, so the type is ready here.
            encoderType = selector.getEncoderType();
	
	        screenTimer = new Timer();
	        pollTimer = new Timer();
	        
	        if(screenReceiver == null) {
		        IntentFilter filter = new IntentFilter();
		        filter.addAction(Intent.ACTION_SCREEN_OFF);
		        filter.addAction(Intent.ACTION_SCREEN_ON);
		        filter.addAction(Intent.ACTION_USER_PRESENT);
	
		        screenReceiver = new ScreenReceiver(this);
	
		    	registerReceiver(screenReceiver, filter);
	        }
	
	        // handler must be set before the poll task is scheduled with zero delay, because its
	        // first run may post messages at once.
	        handler = new ServiceHandler(this);
	
			pollTimer.schedule(pollTask, 0, 1 * 1000);

            startNotify();
		}
    }

    @Override
    public void onDestroy()
    {
    	DebugLog.log("onDestroy");
    	if (started) {
    		started = false;
    		
	        // Cancelling the timers first stops further polls and permission retries before
	        // handler is cleared.
	        screenTimer.cancel();
	        pollTimer.cancel();
	        
	        screenTimer = null;
	        pollTimer = null;
            if (permissionTimer != null){
                permissionTimer.cancel();
                permissionTimer = null;
            }
	        handler = null;
	        
	        if(screenReceiver != null) {
		        unregisterReceiver(screenReceiver);
		        screenReceiver = null;
	        }
	        
	        // Code 2 removes the landscape overlay so the device's normal rotation returns.
	        handleCommand(2);

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            stopNotify();
    	}

        super.onDestroy();
    }

    void startNotify(){
        DebugLog.log(" StartNotify!!!!");
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNM != null) {
        	Notification notification = null;
			Intent notificationIntent = new Intent(ChangeOrientationService.this, ChangeOrientationService.class);
			// The content intent targets this service rather than an activity.
			PendingIntent pendingIntent = PendingIntent.getService(ChangeOrientationService.this,
					0, notificationIntent, 0);
			
			// Builder.build needs API 16, so older devices use getNotification instead.
			if (Build.VERSION.SDK_INT >= 16) {
				notification = new Notification.Builder(ChangeOrientationService.this)
					.setContentTitle("Phone Mirror service")
					.setContentText("Phone Mirror service")
					.setSmallIcon(R.drawable.logo)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(pendingIntent)
					.setAutoCancel(true).build();
			} else {
				notification = new Notification.Builder(ChangeOrientationService.this)
					.setContentTitle("Phone Mirror service")
					.setContentText("Phone Mirror service")
					.setSmallIcon(R.drawable.logo)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(pendingIntent)
					.setAutoCancel(true).getNotification();
			}
			// The same notification is posted twice: under 273 as the foreground notification, and
			// under 2, the id that stopNotify cancels.
			startForeground(273, notification);
			mNM.notify(2, notification);
        }
    }

    void stopNotify(){
        DebugLog.log(" StopNotify!!!!");
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Only id 2 is cancelled here.
        mNM.cancel(2);
    }

}
