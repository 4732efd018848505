/*
 * Plays one server video in a VideoView with standard media controls, taking its address from the
 * stored server "url" and the "video" extra. The Done button only closes the screen.
 */
package com.elrotia.chessvis;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays one video of the server's library; the extra "video" is its id, served as
 * videos/&lt;id&gt;.mp4 under the app's server address.
 */
public class VideoShowActivity extends HenryActivity {
    private final String PREFERENCE_FILE = "chessvispref";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_video_show);
        findButton(R.id.video_show_done).setText(get_string_by_name("universal_button_done"));
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        VideoView video = $(R.id.video_show_view);
        video.setMediaController(new MediaController(this));
        // The stored url is joined as plain text, so it must end with a slash for "videos/" to
        // form a path under it; MainMenuActivity stores it at launch.
        video.setVideoURI(Uri.parse(url + "videos/" + getIntent().getStringExtra("video") + ".mp4"));
        video.start();
    }

    public void video_show_done(View view) {
        finish();
    }
}
