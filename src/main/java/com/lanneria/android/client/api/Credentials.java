/*
 * Immutable server address, optional port and login pair, used to build request URLs and login
 * headers.
 */
package com.lanneria.android.client.api;

public class Credentials {

  private final String server;
  private final Integer port;
  private final String login;
  private final String password;

  public Credentials(String server, Integer port, String login, String password) {
    this.server = server;
    this.port = port;
    this.login = login;
    this.password = password;
  }

  public String getServer() {
    return server;
  }

  /**
   * A null port falls back to 443, the HTTPS default; new Credentials(host, null, ...) connects to
   * port 443.
   */
  public int getPortSafe() {
    return port != null ? port : 443;
  }

  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }
}
