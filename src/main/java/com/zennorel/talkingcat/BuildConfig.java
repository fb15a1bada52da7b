package com.zennorel.talkingcat;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
}
