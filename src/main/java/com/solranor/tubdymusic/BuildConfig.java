package com.solranor.tubdymusic;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
