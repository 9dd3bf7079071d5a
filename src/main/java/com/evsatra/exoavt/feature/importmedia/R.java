package com.evsatra.exoavt.feature.importmedia;

public final class R {

  private R() {}
}
