package com.ZalvaRel.tun2socks;

/**
 * Bridge to the native tun2socks library.
 */
public final class Tun2Socks {
  private Tun2Socks() {
  }

  private static boolean loaded = false;

  /**
   * Load tun2socks
   *
   * @return true if :tun2socks is loaded, false if it is unavailable
   */
  public static boolean load() {
    // loaded is only touched under this lock, so the library loads once.
    synchronized (Tun2Socks.class) {
      if (loaded) return true;
      // Throwable is caught because a missing library throws UnsatisfiedLinkError, an Error.
      try {
        System.loadLibrary("tun2socks");
        loaded = true;
      } catch (Throwable e) {
        // loaded stays false, so a later call tries loading again.
        return false;
      }
      return true;
    }
  }

  /**
   * Stop :tun2socks
   */
  public static native void stopTun2Socks();

  /**
   * Set the file descriptor used for consumption info.
   */
  public static native void setConsumptionFd(int fd);

  /**
   * Get consumption info.
   */
  public static native long[] consumptionBytes();

  /**
   * Start :tun2socks with the given arguments.
   *
   * @return retCode
   */
  public static native int start_tun2socks(String[] array);
}
