/*
 * Wraps one video view and its buffering spinner for a screen. The constructor wires prepare, info
 * and error callbacks that hide or show the spinner. The play methods keep source and opened in
 * step, so setVideoURI runs only when a new or released source must be loaded. setPlaySource must
 * come before startPlay, and stopPlay or a playback error clears opened so the next startPlay
 * reloads the same source.
 */
package cn.solletor.homemob.homecontrol.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import cn.solletor.homemob.homecontrol.R;

/**
 * Player controller of the time-shift screen (not a View): drives the PersonalVideoView and the
 * buffering ProgressBar of layout_videoplayer. A source is opened on startPlay(); pausePlay() keeps
 * it, stopPlay() releases it, and a later startPlay() opens it again.
 */
public class MediaPlayerView {

    private final Activity activity;
    private final PersonalVideoView videoView;
    private final ProgressBar loadingView;

    /** Source given by setPlaySource, kept to reopen it after stopPlay. */
    private Uri source;
    /** Whether source is the one the video view currently holds. */
    private boolean opened;

    public MediaPlayerView(Activity activity, View rootView) {
        this.activity = activity;
        // Both views must exist in rootView with these ids, and the casts assume the layout's view
        // types.
        this.videoView = (PersonalVideoView) rootView.findViewById(R.id.vv_videoplayer);
        this.loadingView = (ProgressBar) rootView.findViewById(R.id.pb_videoplayer_loading);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The spinner shown in startPlay stays up until preparation ends.
                hideBuffering();
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    showBuffering();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                        || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    hideBuffering();
                }
                // false tells the player the event was not consumed here.
                return false;
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                hideBuffering();
                // Clearing opened makes the next startPlay call setVideoURI again instead of
                // calling start on a failed source.
                opened = false;
                // false: VideoView shows its own "cannot play" message.
                return false;
            }
        });
    }

    /** Hides the player's own controls; the buffering indicator is the only one in the layout. */
    public void hideAllUI() {
        hideBuffering();
    }

    /** true keeps the screen in landscape, full screen. */
    public void setOnlyFullScreen(boolean onlyFullScreen) {
        // false leaves the orientation and window flags as they are; it does not undo an earlier
        // true.
        if (onlyFullScreen) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * true: the video surface takes no touches, so taps reach the layout around it (the time-shift
     * screen opens its channel list on a tap).
     */
    public void forbidTouch(boolean forbid) {
        videoView.setClickable(!forbid);
        videoView.setLongClickable(!forbid);
        videoView.setFocusableInTouchMode(!forbid);
    }

    /** The stream to play next (null = none); takes effect on startPlay(). */
    public void setPlaySource(String url) {
        source = url == null ? null : Uri.parse(url);
        // Reset even for the same URL, so the next startPlay reloads the stream from scratch.
        opened = false;
    }

    /** Opens the source if it is not open yet and plays it; resumes it after pausePlay(). */
    public void startPlay() {
        if (source == null) {
            return;
        }
        // After pausePlay, opened is still true, so only start() runs and the stream resumes
        // without reloading.
        if (!opened) {
            videoView.setVideoURI(source);
            opened = true;
            // The spinner shows until onPrepared or an info event hides it.
            showBuffering();
        }
        videoView.start();
    }

    public void pausePlay() {
        videoView.pause();
    }

    /** Stops and releases the stream; startPlay() opens it again. */
    public void stopPlay() {
        videoView.stopPlayback();
        // The next startPlay must call setVideoURI, since stopPlayback released the stream.
        opened = false;
        hideBuffering();
    }

    public void onDestroy() {
        // Releases the stream the same way as stopPlay, leaving the controller reusable.
        stopPlay();
    }

    public void hideBuffering() {
        loadingView.setVisibility(View.GONE);
    }

    private void showBuffering() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /** Play position in ms. */
    public long getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    /** Length of the stream in ms (-1 or 0 while unknown, e.g. not prepared or live). */
    public long getDuration() {
        // The view's int is widened to long.
        return videoView.getDuration();
    }
}
