/*
 * Stand-in for the ijkplayer PlayerView library (com.dou361.ijkplayer): a player on Android's
 * VideoView, the first one found under the root view it is given.
 */
package com.dou361.ijkplayer.widget;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays one source in the layout's VideoView, with Android's media controls until hideAllUI.
 */
public class PlayerView {
    private final VideoView videoView;
    private final MediaController controller;
    private String source;

    public PlayerView(Activity activity, View rootView) {
        videoView = findVideoView(rootView);
        controller = new MediaController(activity);
        videoView.setMediaController(controller);
    }

    private static VideoView findVideoView(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VideoView found = findVideoView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hides the playback controls and keeps them from showing again. */
    public void hideAllUI() {
        controller.hide();
        videoView.setMediaController(null);
    }

    public void setPlaySource(String url) {
        source = url;
    }

    /** Opens the source set by setPlaySource and starts playing it. */
    public void startPlay() {
        videoView.setVideoURI(Uri.parse(source));
        videoView.start();
    }

    /** Stops and releases the player; safe to call again. */
    public void stopPlay() {
        videoView.stopPlayback();
    }

    /** Playback position in milliseconds. */
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }
}
