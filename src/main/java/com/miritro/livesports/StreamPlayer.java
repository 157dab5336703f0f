package com.miritro.livesports;

import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the stream in the extra "url", sending the extras "agent", "referer" and "origin" as the
 * User-Agent, Referer and Origin headers.
 */
public class StreamPlayer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", getIntent().getStringExtra("agent"));
        headers.put("Referer", getIntent().getStringExtra("referer"));
        headers.put("Origin", getIntent().getStringExtra("origin"));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")), headers);
        videoView.start();
    }
}
