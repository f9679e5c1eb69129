package com.fenbedor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity, also opened by a notification's tap. It opens Main with the extras it was
 * started with, so Main's triggerMessage reads them, and finishes.
 */
public class SplashScreen extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, Main.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
