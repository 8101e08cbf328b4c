// Replacement for the Connect SDK (no registry serves the fork): playback control of a device.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface MediaControl extends CapabilityMethods {
    String Any = "MediaControl.Any";
    String Duration = "MediaControl.Duration";
    String Position = "MediaControl.Position";
    String Seek = "MediaControl.Seek";

    enum PlayStateStatus { Unknown, Idle, Playing, Paused, Buffering, Finished, ErrorRoku, ErrorUWP }

    MediaControl getMediaControl();
    void play(ResponseListener<Object> listener);
    void pause(ResponseListener<Object> listener);
    void stop(ResponseListener<Object> listener);
    void seek(long positionMs, ResponseListener<Object> listener);
    void getDuration(DurationListener listener);
    void getPosition(PositionListener listener);
    void getPlayState(PlayStateListener listener);
    ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener);

    // Some callers override onSuccess(Object), others the typed one: values arrive through onSuccess(Object).
    interface PlayStateListener extends ResponseListener<Object> {
        default void onSuccess(Object o) { onSuccess((PlayStateStatus) o); }
        default void onSuccess(PlayStateStatus state) { }
    }

    /**
     * In the Connect SDK this listener is a ResponseListener<Long>. Here it takes Object and casts
     * it, so a value that is not a Long throws ClassCastException.
     */
    interface DurationListener extends ResponseListener<Object> {
        default void onSuccess(Object o) { onSuccess((Long) o); }
        default void onSuccess(Long durationMs) { }
    }

    interface PositionListener extends ResponseListener<Long> {
    }
}
