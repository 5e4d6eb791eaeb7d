package com.lanneria.android.client.stub;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's server, which can't be had here: HTTPS on the loopback address with the
 * JVM's key store. /login gives session tokens, which /comet and /session/... require.
 */
public class StandInServer {

  private final Map<String, String> accounts = new ConcurrentHashMap<>();
  private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private final HttpsServer server;
  public final List<HttpExchange> streams = new CopyOnWriteArrayList<>();

  public StandInServer() throws Exception {
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    // The comet stream stays open while other requests come.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void addAccount(String login, String password) {
    accounts.put(login, password);
  }

  public List<String> getRequests() {
    return requests;
  }

  /** Writes the text to the newest comet stream exactly as given. */
  public void push(String text) throws IOException {
    write(streams.size() - 1, text.getBytes(StandardCharsets.UTF_8));
  }

  public void write(int stream, byte[] bytes) throws IOException {
    OutputStream body = streams.get(stream).getResponseBody();
    body.write(bytes);
    body.flush();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Headers headers = exchange.getRequestHeaders();
    String password = headers.getFirst("password");
    if (path.equals("/login") && (password == null || password.equals(accounts.get(headers.getFirst("login"))))) {
      String token = UUID.randomUUID().toString();
      tokens.add(token);
      // No password: a guest.
      reply(exchange, "<userSessionInfo><sessionToken>" + token + "</sessionToken><domain><hostUrl>https://localhost:"
              + getPort() + "</hostUrl></domain><profile><guest>" + (password == null) + "</guest></profile></userSessionInfo>");
    } else if (path.equals("/login") || !tokens.contains(headers.getFirst("session"))) {
      exchange.sendResponseHeaders(403, -1);
      exchange.close();
      return;
    } else if (path.equals("/comet")) {
      // Chunked, and left open for push.
      exchange.sendResponseHeaders(200, 0);
      streams.add(exchange);
    } else {
      reply(exchange, "<ok/>");
    }
    requests.add(path);
  }

  private static void reply(HttpExchange exchange, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
