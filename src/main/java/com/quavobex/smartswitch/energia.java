/*
 * Shows a single progress bar drawn with a green-yellow-red gradient and filled to a random
 * fraction.
 */
package com.quavobex.smartswitch;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.progress.progressview.ProgressView;

import java.util.Random;

public class energia extends AppCompatActivity {
    /**
     * Seeded with 1, so each new instance yields the same first float in [0, 1) and the bar opens
     * at the same level every time.
     */
    private Random r = new Random(1);

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.energia);

        ProgressView progressView = findViewById(R.id.bar1);

        progressView.applyGradient(new int[]{Color.GREEN, Color.YELLOW, Color.RED});

        progressView.setProgress(r.nextFloat());
    }


}
