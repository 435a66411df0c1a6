/*
 * Keeps the session token in one private SharedPreferences file; load gives "" when none is stored.
 */
package com.quamerex.mobile;

import android.content.Context;
import android.content.SharedPreferences;

final class SessionStore {
  private final SharedPreferences preferences;
  SessionStore(Context context) { preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE); }
  String load() { return preferences.getString("token", ""); }
  void save(String token) { preferences.edit().putString("token", token).apply(); }
}
