/*
 * Plays one lesson's video from the sourceUrl of the LessonContent passed in the arguments under
 * "lessonContent". onCreateView binds the VideoView and media controller through controlsSetup and
 * installs a prepared listener. onPause saves the playback position and stops the video, and
 * onResume sets the path again so that preparation repeats. Once the video is prepared, the
 * progress dialog closes and playback seeks to the saved position, starting on its own only from
 * the beginning.
 */
package fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import application.oneonone.R;

import communication.models.LessonContent;

import utils.ProgressBarDialog;

public class VideoFragment extends Fragment {

    private VideoView myVideoView;
    private MediaController mediaControls;
    /**
     * Playback offset in milliseconds saved on pause; 0 means the video has not been paused yet.
     */
    private int position = 0;
    private ProgressBarDialog progressDialog;
    private LessonContent lessonContent;
    private View mView;

    public VideoFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry the lesson content; without arguments, getArguments() returns
        // null and this line throws.
        lessonContent = getArguments().getParcelable("lessonContent");
    }

    @Override
    public void onPause() {
        super.onPause();

        if (myVideoView != null) {
            // The position is read before stopPlayback, since stopping ends playback and the
            // offset would be lost.
            position = myVideoView.getCurrentPosition();
            myVideoView.stopPlayback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (myVideoView != null) {
            myVideoView.stopPlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        controlsSetup();
    }

    /**
     * Depends on mView, so it only works after onCreateView has set it. The media controller is
     * created once and reused, while the view lookup and the video path are redone on each call.
     */
    private void controlsSetup() {
        //set the media controller buttons
        if (mediaControls == null) {
            mediaControls = new MediaController(getContext());
        }

        //initialize the myVideoView
        myVideoView = (VideoView) mView.findViewById(R.id.video_view);

        try {
            myVideoView.setMediaController(mediaControls);
            // Setting the path starts preparation, which later fires the prepared listener
            // installed in onCreateView.
            myVideoView.setVideoPath(lessonContent.sourceUrl);
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_video, container, false);

        progressDialog = new ProgressBarDialog(getActivity(), true);
        //set the current View
        mView = v;
        // Must run before requestFocus and setOnPreparedListener, which need myVideoView assigned.
        controlsSetup();

        myVideoView.requestFocus();

        //we also set an setOnPreparedListener in order to know when the video
        //file is ready for playback
        myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                //close the progress bar and play the video
                progressDialog.dismiss();
                myVideoView.seekTo(position);
                // Example: a first open with position 0 starts playing at once; after a pause at
                // 42000 ms, the resumed video seeks there and stays paused.
                if (position == 0) {
                    myVideoView.start();
                } else {
                    //if we come from a resumed activity, video playback will be paused
                    myVideoView.pause();
                }
            }
        });

        return v;
    }

}
