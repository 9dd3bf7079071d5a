package com.evsatra.exoavt.designsystem;

public final class R {

  private R() {}
}
