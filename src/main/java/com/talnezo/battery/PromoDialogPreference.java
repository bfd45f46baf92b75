/*
 * A settings dialog entry that shows promotional text from a raw resource with clickable links. On
 * the positive button it opens the store page of another package, and it shows an error dialog if
 * no activity can handle that link.
 */
package com.talnezo.battery;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.seldalor.util.ResourceUtils;

public class PromoDialogPreference extends DialogPreference {

    public PromoDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        // super.onClick runs first so the preference records which button closed the dialog; only
        // the positive button triggers any further action.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final Context context = getContext();
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talnezo.batterypro")));
            } catch (ActivityNotFoundException e) {
                new AlertDialog.Builder(context).setTitle(R.string.error).setMessage(R.string.market_required)
                        .setPositiveButton(android.R.string.ok, null).create().show();
            }
        }
    }

    @Override
    protected View onCreateDialogView() {
        setDialogLayoutResource(R.layout.dialog);
        final View view = super.onCreateDialogView();
        TextView content = (TextView) view.findViewById(R.id.content);
        content.setText(ResourceUtils.readRawText(getContext().getResources(), R.raw.promo));
        // LinkMovementMethod makes the links in the loaded text respond to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }
}
