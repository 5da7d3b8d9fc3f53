// Stand-in for react-native-webrtc's WebRTCModuleOptions (npm serves it only as React Native source
// over WebRTC's native libraries): the shared options object that the WebRTC module reads when it starts.
package com.oney.WebRTCModule;

public class WebRTCModuleOptions {
    private static WebRTCModuleOptions instance;

    public boolean enableMediaProjectionService;

    public static synchronized WebRTCModuleOptions getInstance() {
        if (instance == null) {
            instance = new WebRTCModuleOptions();
        }
        return instance;
    }
}
