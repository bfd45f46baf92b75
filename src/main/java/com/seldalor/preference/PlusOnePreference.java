/*
 * Shows a Google+ +1 button as a preference row when the device is on API 8 or later and Google
 * Play Services reports success, and an empty layout otherwise. One lazily built PlusClient is
 * shared by binding, refreshing, connect and disconnect. The URL should be set before the view is
 * bound, because onBindView passes the current URL to the button. The client callbacks are empty,
 * so connection results have no effect here.
 */
package com.seldalor.preference;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.gms.plus.PlusOneButton.OnPlusOneClickListener;
import com.talnezo.battery.R;

public class PlusOnePreference extends Preference implements ConnectionCallbacks, OnConnectionFailedListener {

    private PlusOneButton plusOneButton;
    private String url;

    private PlusClient plusClient;

    public PlusOnePreference(Context context) {
        super(context);
        initLayout(context);
    }

    public PlusOnePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public PlusOnePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context);
    }

    private void initLayout(Context context) {
        // A nonzero availability code means Play Services is missing or unusable. The empty layout
        // has no plusOneButton, which later makes onBindView leave the field null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO || GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != 0) {
            setLayoutResource(R.layout.empty_preference);
        } else {
            setLayoutResource(R.layout.plus_one_preference);
        }

    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns false when no button has been bound, for example with the empty layout or before the
     * first bind. Otherwise it re-initializes the button with the current URL and the given click
     * listener.
     */
    public boolean refreshButton(OnPlusOneClickListener onPlusOneClickListener) {
        if (plusOneButton == null) {
            return false;
        }
        plusOneButton.initialize(getPlusClient(), url, onPlusOneClickListener);
        return true;
    }

    /**
     * Built once and reused, so connect, disconnect and the button all refer to the same client
     * instance; clearScopes builds it without any requested scopes.
     */
    private PlusClient getPlusClient() {
        if (plusClient == null) {
            plusClient = new PlusClient.Builder(getContext(), this, this).clearScopes().build();
        }
        return plusClient;
    }

    /**
     * Only the API level is checked here, not Play Services availability.
     */
    public void connect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return;
        }
        getPlusClient().connect();
    }

    public void disconnect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return;
        }
        getPlusClient().disconnect();
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Cached so that refreshButton can re-initialize the button later; it is null when the
        // empty layout was inflated.
        plusOneButton = (PlusOneButton) view.findViewById(R.id.plusOneButton);
        if (plusOneButton != null) {
            plusOneButton.initialize(getPlusClient(), url, null);
        }
    }

}
