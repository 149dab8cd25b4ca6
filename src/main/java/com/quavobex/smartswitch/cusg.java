/*
 * Activity that only shows the cusg layout, with no input handling or listeners.
 */
package com.quavobex.smartswitch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class cusg extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cusg);
	}

}
