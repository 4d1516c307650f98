/**
 * Build constants, in the form Android's build writes them. This Maven build is a release build.
 */
package org.callavia.phoneos;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
