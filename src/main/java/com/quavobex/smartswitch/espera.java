/*
 * Wait screen that starts the frame animation of its center image and logs creation, resume and
 * restart.
 */
package com.quavobex.smartswitch;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class espera extends AppCompatActivity {
    private static final String TAG = "espera";
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.espera);
        Log.i(TAG, "onCreate");

        // Lifts every StrictMode check, disk and network included, on the calling main thread, and
        // the policy stays in force after this screen closes.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        ImageView mCenter = findViewById(R.id.mCenter6);
        // The image's drawable must be an AnimationDrawable or the cast throws.
        AnimationDrawable mCenterAnimation = (AnimationDrawable) mCenter.getDrawable();
        mCenterAnimation.start();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart");
    }

}
