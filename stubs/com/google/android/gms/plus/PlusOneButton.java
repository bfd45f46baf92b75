// Stand-in for Google Play services (not served by any registry here): the +1 button, a plain
// button that shows "+1" and holds what it is given.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {
    private PlusClient client;
    private String url;
    private OnPlusOneClickListener listener;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
    }

    public void initialize(PlusClient client, String url, OnPlusOneClickListener listener) {
        this.client = client;
        this.url = url;
        this.listener = listener;
    }

    /**
     * Empty here; the library's listener declares onPlusOneClick(Intent).
     */
    public interface OnPlusOneClickListener {
    }
}
