/*
 * Checked exception without a message; Api throws it when no credentials are set.
 */
package com.lanneria.android.client.api;

public class ApiException extends Exception {
}
