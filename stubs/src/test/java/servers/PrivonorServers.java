/*
 * Stand-in for the payment vendor's login server and payment status server, run on this machine
 * with the JDK's HTTP server. start() points the app at it through the system property
 * privonor.server, which Server reads; close() stops it and points the app back at the vendor.
 *
 *  POST /api/login/device/android?projectId=...  body {"device": ..., "device_id": ...}
 *      200 {"token": an unsecured JWT whose subject is that device ID}; 400 without a device ID.
 *  GET  /paystation2/api/payments/status?access_token=...
 *      the store stand-in's order with that payment-page token:
 *      {"invoices_data": [{"invoice_id", "status", "order_id"}]}, status the 1-based position in
 *      InvoicesDataResponse.Status: DONE once test code has paid the order, else CREATED;
 *      404 {} for a token that no order has.
 */
package servers;

import com.privonor.android.mobile.Order;
import com.privonor.android.mobile.PaymentStatus;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.store.XStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrivonorServers implements AutoCloseable {
  private final HttpServer server;
  /** The device IDs that signed in, in order. */
  public final List<String> signedIn = new ArrayList<>();

  private PrivonorServers() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/api/login/device/android", this::signIn);
    server.createContext("/paystation2/api/payments/status", this::paymentStatus);
    server.start();
  }

  public static PrivonorServers start() throws IOException {
    PrivonorServers servers = new PrivonorServers();
    System.setProperty("privonor.server", "http://127.0.0.1:" + servers.server.getAddress().getPort());
    return servers;
  }

  @Override
  public void close() {
    server.stop(0);
    System.clearProperty("privonor.server");
  }

  private static String base64Url(JSONObject json) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private void signIn(HttpExchange exchange) throws IOException {
    try {
      String deviceId = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
          .optString("device_id");
      if (!"POST".equals(exchange.getRequestMethod()) || deviceId.isEmpty()) {
        answer(exchange, 400, new JSONObject().put("error", new JSONObject().put("code", "bad_request")));
        return;
      }
      synchronized (signedIn) {
        signedIn.add(deviceId);
      }
      String jwt = base64Url(new JSONObject().put("alg", "none").put("typ", "JWT")) + "."
          + base64Url(new JSONObject().put("sub", deviceId).put("iat", System.currentTimeMillis() / 1000)) + ".";
      answer(exchange, 200, new JSONObject().put("token", jwt));
    } catch (JSONException e) {
      answer(exchange, 400, new JSONObject());
    }
  }

  private void paymentStatus(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    String token = query == null || !query.startsWith("access_token=") ? ""
        : URLDecoder.decode(query.substring("access_token=".length()), StandardCharsets.UTF_8);
    Order order = XStore.orders.values().stream().filter(o -> o.getToken().equals(token)).findFirst().orElse(null);
    if (order == null) {
      answer(exchange, 404, new JSONObject());
      return;
    }
    InvoicesDataResponse.Status status =
        order.getStatus() == PaymentStatus.DONE ? InvoicesDataResponse.Status.DONE : InvoicesDataResponse.Status.CREATED;
    try {
      answer(exchange, 200, new JSONObject().put("invoices_data", new JSONArray().put(new JSONObject()
          .put("invoice_id", order.getOrderId())
          .put("status", status.ordinal() + 1)
          .put("order_id", order.getOrderId()))));
    } catch (JSONException e) {
      answer(exchange, 500, new JSONObject());
    }
  }

  private static void answer(HttpExchange exchange, int code, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
