package com.quamerex.mobile;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.location.*;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  final Application app = RuntimeEnvironment.getApplication();
  final LocationManager gps = app.getSystemService(LocationManager.class);
  final List<String> uploads = new Vector<>();
  volatile String status = "live";
  volatile int uploadStatus = 200;
  HttpServer server;

  @Before public void setUp() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8891), 0);
    server.createContext("/", exchange -> {
      boolean get = exchange.getRequestMethod().equals("GET");
      byte[] reply = ("{\"trip\":{\"status\":\"" + status + "\"}}").getBytes();
      // Each upload is kept as URI, Authorization header and body joined by spaces, e.g.
      // "/api/trips/7/location Bearer secret {...}"; GETs are not recorded.
      if (!get) uploads.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + new String(exchange.getRequestBody().readAllBytes()));
      // GETs always get 200; other methods get uploadStatus, with the same trip object as the body
      // either way.
      exchange.sendResponseHeaders(get ? 200 : uploadStatus, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    new SessionStore(app).save("secret");
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    shadowOf(gps).setProviderEnabled(GPS_PROVIDER, true);
  }

  @After public void tearDown() { server.stop(0); }

  /** The screen's views: token, trip, Share, Stop sharing. */
  static ViewGroup screen(Activity activity) { return (ViewGroup) activity.<ViewGroup>findViewById(android.R.id.content).getChildAt(0); }

  /** A GPS fix, then 30 s on the main looper's clock. */
  static void fix(LocationManager gps, double latitude, double longitude, float accuracy) {
    Location fix = new Location(GPS_PROVIDER);
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    fix.setLatitude(latitude); fix.setLongitude(longitude); fix.setAccuracy(accuracy);
    shadowOf(gps).simulateLocation(fix);
    // Advancing the main looper 30 s runs whatever was posted to it with a delay up to then.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
  }

  TripLocationService start(int trip, String action) {
    Intent intent = new Intent(app, TripLocationService.class).putExtra("tripId", trip).setAction(action);
    return Robolectric.buildService(TripLocationService.class, intent).create().startCommand(0, 1).get();
  }

  /** Shares trip 7, gives it a fix and the worker three seconds, and ends it. */
  boolean stopsItself(double latitude, float accuracy) throws Exception {
    TripLocationService service = start(7, null);
    fix(gps, latitude, 77.25, accuracy);
    // Polls up to 30 times at 100 ms, idling the main looper each time so anything the worker
    // thread posted to it runs, and leaves early once the service has stopped itself.
    for (int i = 0; i < 30 && !shadowOf(service).isStoppedBySelf(); i++) { Thread.sleep(100); shadowOf(getMainLooper()).idle(); }
    service.onDestroy();
    return shadowOf(service).isStoppedBySelf();
  }

  @Test public void sharesAccurateFixes() throws Exception {
    TripLocationService service = start(7, null);
    Notification shown = shadowOf(service).getLastForegroundNotification();
    assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("Stop sharing", shown.actions[0].title);
    service.onDestroy();
    // The 600 m fix at latitude 1 must not be uploaded and the 10 m fix at 12.5 must be, and
    // neither run may stop the service.
    assertFalse(stopsItself(1, 600) || stopsItself(12.5, 10));
    assertEquals(List.of("/api/trips/7/location Bearer secret {\"lat\":12.5,\"lng\":77.25}"), uploads);
  }

  @Test public void endsWhenTheTripIsNotLiveOrAnUploadIsRefused() throws Exception {
    status = "ended";
    assertTrue(stopsItself(12.5, 600));
    status = "live";
    for (int code : new int[] {400, 401, 403, 404}) {
      uploadStatus = code;
      assertTrue("HTTP " + code, stopsItself(12.5, 10));
    }
    server.stop(0);
    // With the server gone the upload fails without any HTTP status, and sharing goes on.
    assertFalse(stopsItself(12.5, 10));
  }

  @Test public void stopsAtOnceWithoutWhatSharingNeeds() {
    // Trip 0, the STOP action, a disabled GPS provider, a denied fine-location permission and an
    // empty token each stop the service inside startCommand, before any looper idling; the changes
    // accumulate, so GPS stays off for the last two starts.
    assertTrue(shadowOf(start(0, null)).isStoppedBySelf());
    assertTrue(shadowOf(start(7, "STOP")).isStoppedBySelf());
    shadowOf(gps).setProviderEnabled(GPS_PROVIDER, false);
    assertTrue(shadowOf(start(7, null)).isStoppedBySelf());
    shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
    assertTrue(shadowOf(start(7, null)).isStoppedBySelf());
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    new SessionStore(app).save("");
    assertTrue(shadowOf(start(7, null)).isStoppedBySelf());
  }

  @Test public void screenChecksTheTripAndAsksForPermissionFirst() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ViewGroup screen = screen(activity);
    ((EditText) screen.getChildAt(0)).setText("other");
    screen.getChildAt(2).performClick();
    assertNotNull(((EditText) screen.getChildAt(1)).getError());
    ((EditText) screen.getChildAt(1)).setText("7");
    screen.getChildAt(2).performClick();
    // Fine location was granted in setUp, so this click starts the service at once with trip 7 and
    // saves the typed token.
    assertEquals(7, shadowOf(app).getNextStartedService().getIntExtra("tripId", 0));
    assertEquals("other", new SessionStore(app).load());
    shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
    screen.getChildAt(2).performClick();
    assertNull(shadowOf(app).getNextStartedService());
    // Once permission is denied, Share only asks for it; the callback below starts the service
    // because fine location is granted again by then.
    assertNotNull(shadowOf(activity).getLastRequestedPermission());
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    activity.onRequestPermissionsResult(1, null, null);
    assertNotNull(shadowOf(app).getNextStartedService());
    screen.getChildAt(3).performClick();
    assertNotNull(shadowOf(app).getNextStoppedService());
  }

  @Test public void onlyTheBareApiOriginGetsTheToken() {
    String api = "https://transit-api.example";
    // An explicit :443 and a trailing slash still count as the bare origin, and the loopback
    // server is refused when debug is false; every variant below is refused even with debug true.
    assertTrue(OriginPolicy.allowed(api + ":443/", false));
    assertFalse(OriginPolicy.allowed("http://127.0.0.1:8891", false));
    for (String value : new String[] {api + "/a", api + "?a", api + "#a", api + ":8443", api + "%", "https://me@transit-api.example",
        "http://transit-api.example", "http://127.0.0.1:8892"}) {
      assertFalse(value, OriginPolicy.allowed(value, true));
    }
    assertThrows(IOException.class, () -> new Api("http://localhost:8891").call("POST", "/", null));
    assertEquals(List.of(), uploads);
  }

  @Test public void timeTextShowsIndiaTimeOrTheRawInput() {
    // trip() takes its input as India time unchanged, while utc() reads it as UTC: 10:00 UTC plus
    // 5:30 is 3:30 PM, and 10:00 at -05:00 is 15:00 UTC, so 8:30 PM IST; text trip() cannot read,
    // such as "soon", comes back unchanged.
    assertEquals("16 Dec 2026 · 10:00 AM IST", TimeText.trip("2026-12-16 10:00"));
    assertEquals("16 Dec 2026 · 3:30 PM IST", TimeText.utc("2026-12-16 10:00"));
    assertEquals("16 Dec 2026 · 8:30 PM IST", TimeText.utc("2026-12-16T10:00-05:00"));
    assertEquals("soon", TimeText.trip("soon"));
  }
}
