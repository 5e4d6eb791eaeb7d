/*
 * Session info built by a login: token, domain and profile.
 */
package com.lanneria.android.client.soap.login.dto;

public class UserSessionInfoDTO {

  public String mSessionToken;
  public DomainDTO mDomain;
  public ProfileDTO mProfile;
}
