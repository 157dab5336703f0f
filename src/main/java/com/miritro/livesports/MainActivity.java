/*
 * Hosts the home screen by placing one HomeFragment in the window's content area.
 */
package com.miritro.livesports;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.miritro.livesports.ui.home.HomeFragment;

/**
 * The start: shows HomeFragment.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first start: on re-creation the fragment manager restores the fragment it
        // already holds, and adding again would stack a second HomeFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HomeFragment())
                    .commit();
        }
    }
}
