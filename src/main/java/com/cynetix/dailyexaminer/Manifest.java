package com.cynetix.dailyexaminer;

/** Top-level container for permission constant strings. */
public final class Manifest {
  /** {@code <permission>} tags. */
  public static final class permission {
    /**
     * Each value is the application package, then ".permission.", then the constant's own name.
     */
    public static final String C2D_MESSAGE =
        "com.cynetix.dailyexaminer.permission.C2D_MESSAGE";
    public static final String PushHandlerActivity =
        "com.cynetix.dailyexaminer.permission.PushHandlerActivity";
  }
}
