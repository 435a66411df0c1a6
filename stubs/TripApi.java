/*
 * Stand-in for the trip API, which can't be had here: serves the two calls that the app makes on
 * 127.0.0.1:8891, from a trips file ("<id> <status> <token>" a line) read on each request.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.regex.*;

public class TripApi {
  static double number(String body, String name, double limit) {
    Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?[0-9.]+([eE][-+]?[0-9]+)?)").matcher(body);
    double number = value.find() ? Double.parseDouble(value.group(1)) : Double.NaN;
    if (!(Math.abs(number) <= limit)) throw new NumberFormatException(name);
    return number;
  }

  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8891), 0);
    server.createContext("/api/trips/", exchange -> {
      Matcher path = Pattern.compile("/api/trips/([0-9]+)(/location)?").matcher(exchange.getRequestURI().getPath());
      boolean post = exchange.getRequestMethod().equals("POST");
      String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")), reply = "";
      String[] trip = null;
      boolean known = false;
      for (String line : Files.readAllLines(Path.of(args[0]))) {
        String[] field = line.trim().split("\\s+");
        if (field.length < 3) continue;
        known |= token.equals("Bearer " + field[2]);
        if (path.matches() && field[0].equals(path.group(1))) trip = field;
      }
      int status = !known ? 401 : trip == null || post != (path.group(2) != null) ? 404 : !token.equals("Bearer " + trip[2]) ? 403 : 200;
      if (status == 200 && !post) reply = "{\"trip\": {\"id\": " + trip[0] + ", \"status\": \"" + trip[1] + "\"}}";
      else if (status == 200) try {
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        String fix = number(body, "lat", 90) + "," + number(body, "lng", 180);
        System.out.println("trip " + trip[0] + ": " + fix);
      } catch (NumberFormatException error) { status = 400; }
      byte[] bytes = reply.getBytes("UTF-8");
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
  }
}
