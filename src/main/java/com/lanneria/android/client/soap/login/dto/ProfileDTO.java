/*
 * Holds the guest flag taken from a login reply.
 */
package com.lanneria.android.client.soap.login.dto;

public class ProfileDTO {

  public boolean mGuest;
}
