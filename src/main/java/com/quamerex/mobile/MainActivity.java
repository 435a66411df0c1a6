/*
 * The launcher screen: Share stores the token and, once location is allowed, starts
 * TripLocationService for the trip; Stop sharing stops it.
 */
package com.quamerex.mobile;

import static android.Manifest.permission.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.Arrays;

/**
 * Share checks the token and trip, saves the token, then either starts the service at once or asks
 * for permissions and starts it from the permission callback; both paths take the trip from the
 * tripId field.
 */
public class MainActivity extends Activity {
  private SessionStore store;
  private EditText token, trip;
  private int tripId;
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    store = new SessionStore(this);
    token = new EditText(this);
    token.setHint("Session token");
    token.setText(store.load());
    trip = new EditText(this);
    trip.setHint("Trip id");
    trip.setInputType(InputType.TYPE_CLASS_NUMBER);
    Button share = new Button(this);
    share.setText("Share live location");
    share.setOnClickListener(view -> share());
    Button stop = new Button(this);
    stop.setText("Stop sharing");
    stop.setOnClickListener(view -> stopService(new Intent(this, TripLocationService.class)));
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    // The tests rely on this order, reaching token, trip, Share and Stop sharing as children 0 to
    // 3.
    for (View view : new View[] {token, trip, share, stop}) layout.addView(view);
    setContentView(layout);
  }
  private void share() {
    String value = token.getText().toString().trim();
    if (value.isEmpty()) { token.setError("Enter your session token"); return; }
    // Empty, non-numeric or out-of-int text throws and becomes 0, so the check below rejects it
    // along with negatives; "7" gives 7.
    try { tripId = Integer.parseInt(trip.getText().toString()); } catch (NumberFormatException error) { tripId = 0; }
    if (tripId <= 0) { trip.setError("Enter the trip number"); return; }
    // The token is saved before the permission check, so it stays stored even if location is then
    // refused.
    store.save(value);
    if (checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { start(); return; }
    // From API 31 fine location is asked for together with coarse, or the request is ignored.
    String[] needed = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS};
    // From SDK 33 all three permissions are asked; below it the copy of length 2 drops
    // POST_NOTIFICATIONS.
    requestPermissions(Arrays.copyOf(needed, Build.VERSION.SDK_INT >= 33 ? 3 : 2), 1);
  }
  /**
   * Request code and results are ignored and only fine location is rechecked, so coarse alone
   * starts nothing and a refused notification permission does not block the start.
   */
  public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    if (checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) start();
  }
  private void start() {
    startForegroundService(new Intent(this, TripLocationService.class).putExtra("tripId", tripId));
  }
}
