/*
 * Immutable error report for Api listeners: a numeric code, whether a retry is under way, and a
 * string resource id for the message.
 */
package com.lanneria.android.client.api;

import android.support.annotation.StringRes;

public class ApiError {

  public final int mCode;
  public final boolean mRetryingInProgress;
  public final int mMessageResourceId;

  public ApiError(int code, boolean retryingInProgress, @StringRes int messageResourceId) {
    mCode = code;
    mRetryingInProgress = retryingInProgress;
    mMessageResourceId = messageResourceId;
  }
}
