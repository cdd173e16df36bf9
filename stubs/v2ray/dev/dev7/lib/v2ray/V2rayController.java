// Stand-in for the VPN core (dev.dev7.lib.v2ray is not served). It keeps the connection state the
// app reads and changes, and tunnels nothing.
package dev.dev7.lib.v2ray;

import android.content.Context;
import android.util.Log;

import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES;

public class V2rayController {
    private static CONNECTION_STATES state = CONNECTION_STATES.DISCONNECTED;

    public static CONNECTION_STATES getConnectionState() {
        return state;
    }

    public static void startV2ray(Context context, String remark, String config) {
        Log.d("V2rayController", "stand-in: connected to " + remark + " (" + config + "), nothing is tunnelled");
        state = CONNECTION_STATES.CONNECTED;
    }

    public static void stopV2ray(Context context) {
        state = CONNECTION_STATES.DISCONNECTED;
    }
}
