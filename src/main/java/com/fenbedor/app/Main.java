/*
 * Activity that sets itself as MobileActivity.me before the inherited onCreate runs, then starts
 * RegistrationIntentService.
 */
package com.fenbedor.app;

import android.content.Intent;
import android.os.Bundle;

public class Main extends MobileActivity
{
	@Override
	protected void onCreate(final Bundle icicle)
	{
        MobileActivity.me = this;
        super.onCreate(icicle);
        startRegistration();
	}

    private void startRegistration()
    {
        Intent registrationIntent = new Intent(this, RegistrationIntentService.class);
        startService(registrationIntent);
    }
}
