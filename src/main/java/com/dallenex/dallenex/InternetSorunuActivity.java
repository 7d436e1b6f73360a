/*
 * Shows a fixed screen from its own layout; the main screen opens it when a page fails to load.
 */
package com.dallenex.dallenex;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class InternetSorunuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_sorunu);
    }

}
