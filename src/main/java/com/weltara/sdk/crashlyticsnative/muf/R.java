package com.weltara.sdk.crashlyticsnative.muf;

/**
 * Do not reference this in your app directly!
 *
 */
public final class R {
  private R() {
  }
}
