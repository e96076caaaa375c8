package com.sydador.bsqb01zhf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String BUILD_TYPE = "release";

  public static final String APPLICATION_ID = "com.sydador.bsqb01zhf";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "1.0.2";

  public static final int GAME_ID = 6;

  public static final String SDK_NAME = "爆射奇兵【0.1折】（部分渠道2专服）";

  public static final String SDK_DIRECTION = "1";

  public static final String FLAVOR ="F";

  public static final String SDK_SHORT_NAME ="bsqbldyzbfqd2zf";

  public static final String SERVER_PUBLIC_KEY ="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuRy8rk1XFUlbI6rKGUpKaa9B" +
          "bLFoubrplTNrdDBlqkBrf0wYKfqOdmYP3xSH6yKNMoqUsIvZ9p/65Y4OJRJpYAD8" +
          "nKVgdqyZCwSvOrxhHBeqjPi0HN/4duAS1wwiv02EmwlhqeUJfxMlytlO+bTakkil" +
          "7Ja2rRSQjF7a9zwsYS4MNpVy5XDbX5BLK4CV9GD0t6kDZxl/QUfICXJYP1YsmMbc" +
          "teLBFhfiZ2bhYjMx/WM4I/HMp+5gqYVyk/geG5niGhqFVPAFHH4vI/DJBus7icZ9" +
          "2J6dQqIxql+9bHI2nQKLamuab3FFS8Xdfdc2Td4u47VYkZV0HOAcSWsAs7d++QID" +
          "AQAB";
}
