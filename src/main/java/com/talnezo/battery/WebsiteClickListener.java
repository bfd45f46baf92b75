/*
 * Handles the about dialog's website button by opening the project site with a view intent. It
 * uses the activity held by the AboutClickListener that created it.
 */
package com.talnezo.battery;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class WebsiteClickListener implements DialogInterface.OnClickListener {

	final AboutClickListener aboutListener;
	WebsiteClickListener(AboutClickListener aboutListener)
	{
		this.aboutListener = aboutListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		aboutListener.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://project-site.example")));
	}
}
