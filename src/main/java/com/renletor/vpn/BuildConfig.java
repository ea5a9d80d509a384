package com.renletor.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.renletor.vpn.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.1.0";

  public static final String DNSTT_ARGS = "-udp {RESOLVER}:53 -pubkey {PUBKEY} {NS} {LISTEN}";

  public static final String HYSTERIA_ARGS = "client -c {CONFIG}";

  public static final String NATIVE_DNSTT_NAMES = "libdnstt.so,libbarka_dnstt.so";

  public static final String NATIVE_HYSTERIA_NAMES = "libhysteria.so";

  public static final String NATIVE_XRAY_NAMES = "libxray.so,libbarka_xray.so";

  public static final String PANEL_URL = "https://host.example";

  public static final String XRAY_ARGS = "run -config {CONFIG}";
}
