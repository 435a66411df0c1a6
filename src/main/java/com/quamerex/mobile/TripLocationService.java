/*
 * Shares the device location for one trip while running in the foreground. onStartCommand checks
 * the trip id, stored token and fine-location permission, then posts an ongoing notification. It
 * subscribes to GPS and network fixes and starts a repeating status check. Uploads and status
 * checks share one worker thread through Api, and auth, not-found or bad-request replies end the
 * service. onDestroy zeroes trip and tears down every listener.
 */
package com.quamerex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TripLocationService extends Service implements LocationListener {
  private static final int ID = 410;
  private static final String CHANNEL = "quamerex_live_trip";
  /**
   * One thread keeps uploads and status calls in order and off the main thread.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A fix that arrives while an upload is in flight is dropped, not queued.
   */
  private final AtomicBoolean sending = new AtomicBoolean(false);
  private LocationManager manager;
  private Api api;
  /**
   * Zero means no trip is bound; the check loop and location handler do nothing while it is not
   * positive.
   */
  private int trip;
  private final Runnable check = new Runnable() {
    public void run() {
      // Once trip drops to zero no new callback is posted, so the loop ends itself.
      if (trip > 0) {
        worker.execute(() -> {
          try {
            JSONObject value = api.call("GET", "/api/trips/" + trip, null).optJSONObject("trip");
            // A missing trip or any status other than "live" ends sharing; stopSelf is posted to
            // the main thread rather than called from the worker.
            if (value == null || !"live".equals(value.optString("status"))) handler.post(TripLocationService.this::stopSelf);
          } catch (Api.Failure error) {
            // Other failures, such as network errors, are ignored and retried on the next tick.
            if (error.status == 401 || error.status == 403 || error.status == 404) handler.post(TripLocationService.this::stopSelf);
          } catch (Exception ignored) {}
        });
        handler.postDelayed(this, 30000); // re-check the trip status while it stays live
      }
    }
  };
  public void onCreate() {
    super.onCreate();
    api = new Api(BuildConfig.API_BASE);
    // An empty token makes onStartCommand stop the service at once.
    api.token = new SessionStore(this).load();
    manager = (LocationManager) getSystemService(LOCATION_SERVICE);
    NotificationManager notifications = getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Live trip sharing", NotificationManager.IMPORTANCE_LOW));
  }
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or the notification's STOP action both end the service.
    if (intent == null || "STOP".equals(intent.getAction())) {
      stopSelf(); return START_NOT_STICKY;
    }
    int requestedTrip = intent.getIntExtra("tripId", 0);
    if (requestedTrip <= 0 || api.token.isEmpty() ||
        checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      stopSelf(); return START_NOT_STICKY;
    }
    // A service already bound to one trip stops entirely rather than switching to another.
    if (trip > 0 && trip != requestedTrip) {
      stopSelf(); return START_NOT_STICKY;
    }
    trip = requestedTrip;
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, TripLocationService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("GoBla · live trip sharing")
        .setContentText("Your location is shared with this trip’s participants. Tap Stop sharing to pause.")
        .setContentIntent(open).setOngoing(true)
        .addAction(new Notification.Action.Builder(null, "Stop sharing", stop).build()).build();
    try {
      // From API 29 the location foreground-service type is passed at start.
      if (Build.VERSION.SDK_INT >= 29) startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(ID, notification);
      boolean subscribed = false;
      for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
        if (manager.isProviderEnabled(provider)) {
          // Requests fixes at most every 10 seconds and 20 metres; both providers may be
          // subscribed, so fixes can come from either.
          manager.requestLocationUpdates(provider, 10000, 20, this);
          subscribed = true;
        }
      }
      if (!subscribed) { stopSelf(); return START_NOT_STICKY; }
      // Removing first keeps repeated starts for the same trip from running two check loops.
      handler.removeCallbacks(check); handler.post(check);
    } catch (SecurityException | IllegalStateException error) {
      stopSelf(); return START_NOT_STICKY;
    }
    return START_NOT_STICKY;
  }
  public void onLocationChanged(Location location) {
    // Fixes less accurate than 500 metres are skipped.
    if (trip <= 0 || location.getAccuracy() > 500 || !sending.compareAndSet(false, true)) return;
    // Copies trip so the upload uses the id bound when the fix arrived, even if it is zeroed
    // later.
    int id = trip;
    worker.execute(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("lat", location.getLatitude()); body.put("lng", location.getLongitude());
        api.call("POST", "/api/trips/" + id + "/location", body);
      } catch (Api.Failure error) {
        // Unlike the status check, 400 also stops sharing here.
        if (error.status == 400 || error.status == 401 || error.status == 403 || error.status == 404) {
          handler.post(TripLocationService.this::stopSelf);
        }
      } catch (Exception ignored) {} finally { sending.set(false); }
    });
  }
  public void onProviderEnabled(String provider) {}
  public void onProviderDisabled(String provider) {}
  public void onStatusChanged(String provider, int status, Bundle extras) {}
  public IBinder onBind(Intent intent) { return null; }
  public void onDestroy() {
    // Zeroing trip and clearing callbacks keeps the check loop from rescheduling itself.
    trip = 0; handler.removeCallbacksAndMessages(null);
    if (manager != null) manager.removeUpdates(this);
    // shutdownNow interrupts any call still running on the worker.
    worker.shutdownNow(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
  }
}
