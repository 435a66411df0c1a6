/*
 * Turns timestamp strings into India-time display text with an " IST" suffix, and hands back the
 * raw input when nothing parses; utc reads zone-less input as UTC before reusing trip.
 */
package com.quamerex.mobile;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

final class TimeText {
  private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy · h:mm a", Locale.ENGLISH);
  static String trip(String value) {
    try {
      String text = value.replace(' ', 'T');
      // Text with an offset is shifted to Kolkata time; text without one fails here and is
      // formatted unchanged as local time.
      try { return OffsetDateTime.parse(text).atZoneSameInstant(ZoneId.of("Asia/Kolkata")).format(FORMAT) + " IST"; }
      catch (DateTimeParseException ignored) { return LocalDateTime.parse(text).format(FORMAT) + " IST"; }
    } catch (Exception ignored) { return value; }
  }
  static String utc(String value) {
    if (value == null || value.isEmpty()) return "";
    // A zone-less time such as 10:00 gets "Z" appended, is read as UTC and shows as 3:30 PM IST.
    boolean zone = value.endsWith("Z") || value.contains("+") || value.matches(".*-[0-9]{2}:[0-9]{2}$");
    return trip(value.replace(' ', 'T') + (zone ? "" : "Z"));
  }
}
