package com.weltero.tpcontrol;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
