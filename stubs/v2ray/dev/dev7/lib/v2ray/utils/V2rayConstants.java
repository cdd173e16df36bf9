// Stand-in for the VPN core's constants (dev.dev7.lib.v2ray is not served): only what the app uses.
package dev.dev7.lib.v2ray.utils;

public class V2rayConstants {
    public enum CONNECTION_STATES {
        CONNECTED, CONNECTING, DISCONNECTED
    }
}
