package com.selnora.xiaokemusicpet;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.selnora.xiaokemusicpet";
  public static final String BUILD_TYPE = "release";
  public static final String LICENSE_API = "https://203.0.113.10";
  public static final boolean LICENSE_ENABLED = Boolean.parseBoolean("true");
  public static final String LICENSE_PRODUCT = "xiaoke";
  public static final String LICENSE_PUBLIC_KEY = "5_SQEazl-Vh4FbF2jIDKBew7XOkHZ3loy1kckI45HFQ";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.2.0";
}
