// Replacement for the Connect SDK (no registry serves the fork): putting media on a device.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.sessions.LaunchSession;

public interface MediaPlayer extends CapabilityMethods {
    String Display_Image = "MediaPlayer.Display.Image";
    String Play_Video = "MediaPlayer.Play.Video";
    String MediaInfo_Get = "MediaPlayer.MediaInfo.Get";

    void displayImage(com.connectsdk.core.MediaInfo mediaInfo, LaunchListener listener);
    void playMedia(com.connectsdk.core.MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);
    void getMediaInfo(MediaInfoListener listener);

    interface LaunchListener extends ResponseListener<MediaLaunchObject> {
    }

    class MediaLaunchObject {
        public LaunchSession launchSession;
        public MediaControl mediaControl;

        public MediaLaunchObject(LaunchSession launchSession, MediaControl mediaControl) {
            this.launchSession = launchSession;
            this.mediaControl = mediaControl;
        }
    }

    // What a device reports it is showing.
    class MediaInfo extends com.connectsdk.core.MediaInfo {
        public MediaInfo(com.connectsdk.core.MediaInfo m) { super(m); }
    }

    // Some callers override onSuccess(Object) and cast to core.MediaInfo, others take MediaPlayer.MediaInfo.
    interface MediaInfoListener extends ResponseListener<Object> {
        default void onSuccess(Object o) {
            onSuccess(o instanceof MediaInfo ? (MediaInfo) o : new MediaInfo((com.connectsdk.core.MediaInfo) o));
        }
        default void onSuccess(MediaInfo info) { }
    }
}
