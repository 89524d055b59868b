package de.norvovik.player_impl;

/**
 * The stream needs a DRM that the device cannot play.
 */
public class UnsupportedDrmException extends Exception {

  public static final int REASON_NO_DRM = 0;
  public static final int REASON_UNSUPPORTED_SCHEME = 1;
  public static final int REASON_UNKNOWN = 2;

  /** One of the REASON_ values. */
  public final int reason;

  public UnsupportedDrmException(int reason) {
    this.reason = reason;
  }
}
