/*
 * A settings dialog entry that fills its layout with FAQ text read from a raw resource. When the
 * negative button is pressed, it opens a web page in a viewing activity.
 */
package com.talnezo.battery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.seldalor.util.ResourceUtils;

public class FaqDialogPreference extends DialogPreference {

    public FaqDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        if (which == DialogInterface.BUTTON_NEGATIVE) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example")));
        }
    }

    @Override
    protected View onCreateDialogView() {
        // The layout is set before super.onCreateDialogView inflates it, so the faq_content view
        // exists to be filled.
        setDialogLayoutResource(R.layout.faq_dialog);
        final View view = super.onCreateDialogView();
        TextView content = (TextView) view.findViewById(R.id.faq_content);
        content.setText(ResourceUtils.readRawText(getContext().getResources(), R.raw.faq));

        return view;
    }
}
