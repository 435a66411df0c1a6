/*
 * Calls the trip API with the bearer token, only at an origin that OriginPolicy accepts, and gives
 * the reply's JSON object; a reply outside 2xx throws Failure with its status.
 */
package com.quamerex.mobile;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

final class Api {
  static final class Failure extends IOException {
    final int status;
    Failure(int status) { super("HTTP " + status); this.status = status; }
  }
  private final String base;
  /** Never null; empty means no session. */
  String token = "";
  Api(String base) { this.base = base; }
  JSONObject call(String method, String path, JSONObject body) throws IOException, JSONException {
    if (!OriginPolicy.allowed(base, BuildConfig.DEBUG)) throw new IOException("Refused API origin " + base);
    HttpURLConnection connection = (HttpURLConnection) new URL(base.replaceFirst("/$", "") + path).openConnection();
    try {
      connection.setRequestMethod(method);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      }
      int status = connection.getResponseCode();
      if (status < 200 || status > 299) throw new Failure(status);
      // An empty body reads as an empty object.
      Scanner reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
      return new JSONObject(reply.hasNext() ? reply.next() : "{}");
    } finally {
      connection.disconnect();
    }
  }
}
