package com.apps.guanxi3.spector;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
