/*
 * Checks whether a base URL string is an accepted API origin, returning false instead of throwing
 * on malformed input.
 */
package com.quamerex.mobile;

import java.net.URI;

final class OriginPolicy {
  static boolean allowed(String value, boolean debug) {
    try {
      URI uri = URI.create(value);
      // Only a bare origin passes: any credentials, query, fragment or path other than empty or
      // "/" rejects the value.
      if (uri.getUserInfo() != null || uri.getFragment() != null || uri.getQuery() != null ||
          !("".equals(uri.getPath()) || "/".equals(uri.getPath()))) return false;
      if ("https".equals(uri.getScheme()) &&
          "transit-api.example".equals(uri.getHost()) &&
          (uri.getPort() == -1 || uri.getPort() == 443)) return true;
      // Plain HTTP to loopback port 8891 is accepted only when debug is true.
      return debug && "http".equals(uri.getScheme()) &&
          "127.0.0.1".equals(uri.getHost()) && uri.getPort() == 8891;
    } catch (IllegalArgumentException error) {
      return false;
    }
  }
}
