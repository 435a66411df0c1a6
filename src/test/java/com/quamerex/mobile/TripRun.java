/*
 * The start: the user's and the phone's part, given the properties token, trip and fixes.
 */
package com.quamerex.mobile;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/**
 * Drives the screen and the service as a user would, from the properties token, trip and fixes; it
 * starts no server, so the service's requests go to whatever listens at the app's API base.
 */
@RunWith(RobolectricTestRunner.class)
public class TripRun {
  @Test public void run() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ViewGroup screen = AppTest.screen(activity);
    ((EditText) screen.getChildAt(0)).setText(System.getProperty("token"));
    ((EditText) screen.getChildAt(1)).setText(System.getProperty("trip"));
    screen.getChildAt(2).performClick();
    // Share asks for permissions only when fine location is not yet granted; then exactly those
    // asked are granted and the callback is run by hand.
    var asked = shadowOf(activity).getLastRequestedPermission();
    if (asked != null) {
      shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
      activity.onRequestPermissionsResult(1, null, null);
    }
    Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
    // No started service means Share rejected the token or trip, so the run ends quietly.
    if (intent == null) return;
    LocationManager gps = activity.getSystemService(LocationManager.class);
    shadowOf(gps).setProviderEnabled(GPS_PROVIDER, true);
    TripLocationService service = Robolectric.buildService(TripLocationService.class, intent).create().startCommand(0, 1).get();
    Notification shown = shadowOf(service).getLastForegroundNotification();
    System.out.println(shown.extras.get(Notification.EXTRA_TITLE) + ": " + shown.extras.get(Notification.EXTRA_TEXT));
    // "12.5,77.25 12.6 77.3" splits into latitude and longitude pairs; an empty property gives one
    // empty string, so the loop ends after its first wait.
    String[] fixes = System.getProperty("fixes", "").trim().split("[ ,]+");
    for (int i = 0; ; i += 2) {
      Thread.sleep(1000); // the service's worker talks to the API meanwhile
      shadowOf(getMainLooper()).idle();
      // A lone last value is never used, since a round needs a full pair left.
      if (shadowOf(service).isStoppedBySelf() || i + 1 >= fixes.length) break;
      AppTest.fix(gps, Double.parseDouble(fixes[i]), Double.parseDouble(fixes[i + 1]), 0);
    }
    System.out.println(shadowOf(service).isStoppedBySelf() ? "Sharing ended." : "Still sharing.");
    service.onDestroy();
  }
}
