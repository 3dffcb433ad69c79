/*
 * Plays the video at a Resource's URL in a VideoView with a standard media controller, and starts
 * playback as soon as the activity is created. When a configuration change arrives, landscape
 * stretches the view to fill and centre in its parent, and portrait restores the layout params
 * saved at the first landscape switch. launch passes the Resource as a serializable extra under
 * the key that onCreate reads.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.wellelio.smartbox.R;

import pl.telvotec.wellelio.data.Resource;

import roboguice.inject.InjectView;

public class VideoPlayerActivity extends BarActivity {

    private static final String RESOURCE = "res";

    @InjectView(R.id.video_view)
    VideoView mVideoView;

    MediaController mMediaController;

    private RelativeLayout.LayoutParams mParamsNotFullscreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoview);

        // The Resource must be present in the intent, and its URL is parsed as the video URI.
        Resource resource = (Resource) getIntent().getSerializableExtra(RESOURCE);

        Uri video = Uri.parse(resource.getUrl());

        mMediaController = new MediaController(this);
        // The controller is anchored to and drives this same VideoView, so its play and seek
        // controls act on this video.
        mMediaController.setAnchorView(mVideoView);
        mMediaController.setMediaPlayer(mVideoView);

        mVideoView.setMediaController(mMediaController);
        mVideoView.setVideoURI(video);
        mVideoView.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Keep the portrait params, taken before the first switch to fullscreen, so they can
            // be restored. The copy below is changed, not these.
            if (mParamsNotFullscreen == null)
                mParamsNotFullscreen = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
            // Each landscape switch rebuilds from the saved params, so the result is the same
            // however many times the orientation flips.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mParamsNotFullscreen);
            params.setMargins(0, 0, 0, 0);
            params.height = RelativeLayout.LayoutParams.FILL_PARENT;
            params.width = RelativeLayout.LayoutParams.FILL_PARENT;
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mVideoView.setLayoutParams(params);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && mParamsNotFullscreen != null) {
            // Portrait restores only after a landscape switch has saved params; before that the
            // view keeps its current layout.
            mVideoView.setLayoutParams(mParamsNotFullscreen);
        }
    }

    public static void launch(Activity activity, Resource resource) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra(RESOURCE, resource);
        activity.startActivity(intent);
    }
}
