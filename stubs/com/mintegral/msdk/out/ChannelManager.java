// Stand-in for the Mintegral SDK's ChannelManager, for builds and tests without the real SDK: the
// channel is ignored.
package com.mintegral.msdk.out;

public class ChannelManager {
    public static void setChannel(String channel) {
    }
}
