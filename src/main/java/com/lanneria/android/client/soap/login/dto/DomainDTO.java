/*
 * Holds the host URL taken from a login reply.
 */
package com.lanneria.android.client.soap.login.dto;

public class DomainDTO {

  public String mHostUrl;
}
