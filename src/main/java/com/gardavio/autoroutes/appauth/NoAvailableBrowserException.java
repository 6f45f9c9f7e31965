/*
 * Checked exception signalling that no browser can handle the auth intent.
 */
package com.gardavio.autoroutes.appauth;

public class NoAvailableBrowserException extends Exception {
  public NoAvailableBrowserException(String message) {
    super(message);
  }
}
