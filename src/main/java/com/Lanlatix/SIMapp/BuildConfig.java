package com.Lanlatix.SIMapp;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
}
