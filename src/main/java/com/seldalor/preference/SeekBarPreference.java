/*
 * Stores an integer between a configured minimum and maximum, edited in a dialog with a seek bar.
 * The bar itself runs from 0 to max minus min, so every read or write of its progress is offset by
 * minValue. setValue clamps a value and updates the summary, plus the bar and value label when
 * they exist. The dialog value is committed only when the dialog closes with a positive result,
 * and the change listener may veto it.
 */
package com.seldalor.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talnezo.battery.R;
import com.talnezo.battery.Styleable;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView valueText;

    /**
     * Starts at -1 so that the constructor's setValue(minValue) registers as a change and sets the
     * initial summary, unless minValue is itself -1.
     */
    private int currentValue = -1;
    private final String textFormat;
    private final String summaryFormat;
    private final String zeroSummary;
    private final int minValue;
    private final int maxValue;
    private final String dialogMessage;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPersistent(true);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.SeekBarPreference);
        TypedArray b = context.obtainStyledAttributes(attrs, Styleable.SummaryFormat);

        // Indices 0 to 3 of the SeekBarPreference attributes are min, max, value text format and
        // dialog message; min defaults to 0 and max to 100.
        textFormat = a.getString(2);
        summaryFormat = b.getString(0);
        String z = b.getString(1);
        zeroSummary = (z == null) ? "0" : z;

        minValue = a.getInt(0, 0);
        maxValue = a.getInt(1, 100);
        dialogMessage = a.getString(3);
        a.recycle();
        b.recycle();

        setValue(minValue);
    }

    /**
     * Zero always shows zeroSummary, even when a format is set. Any other value goes through
     * summaryFormat when present, so a format of "%d min" turns 20 into "20 min".
     */
    private void updateSummary(int value){
        setSummary((value == 0) ? zeroSummary : (summaryFormat != null) ? String.format(summaryFormat, value) : String.valueOf(value));
    }

    private void updateValueText(int value){
        valueText.setText((textFormat != null) ? String.format(textFormat, value) : String.valueOf(value));
    }

    /**
     * Example with min 10 and max 50: an input of 60 is clamped to 50, and the bar gets progress
     * 40. Repeating the current value does nothing.
     */
    public void setValue(int value){
        if (value < minValue){
            value = minValue;
        } else if (value > maxValue) {
            value = maxValue;
        }
        if (currentValue != value){
            currentValue = value;
            if (seekBar != null){
                seekBar.setProgress(value - minValue);
            }
            if (valueText != null){
                updateValueText(value);
            }
            updateSummary(value);
        }
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogContent = inflater.inflate(R.layout.seek_bar_preference, null);

        SeekBar bar = (SeekBar)dialogContent.findViewById(R.id.seek_bar);
        valueText = (TextView)dialogContent.findViewById(R.id.seekbar_value_text);
        seekBar = bar;
        // With min 10 and max 50 the bar spans 0 to 40, and a current value of 25 becomes progress
        // 15.
        bar.setMax(maxValue - minValue);
        bar.setProgress(currentValue - minValue);

        TextView messageView = (TextView) dialogContent.findViewById(R.id.dialog_message);
        if (dialogMessage != null) {
            messageView.setText(dialogMessage);
        } else {
            messageView.setVisibility(View.GONE);
        }

        updateValueText(currentValue);

        bar.setOnSeekBarChangeListener(this);

        return dialogContent;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult){
            // Converts the progress back to a value: progress 15 with min 10 gives 25.
            // currentValue is assigned directly rather than through setValue.
            int newValue = seekBar.getProgress() + minValue;
            if (callChangeListener(newValue)) {
                currentValue = newValue;
                if (isPersistent()){
                    persistInt(newValue);
                }
                updateSummary(newValue);
                // Prompts the preference list to rebind and show the new summary.
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates only the label while dragging; the stored value is unchanged until the dialog
        // closes positively.
        updateValueText(minValue + progress);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A restored value falls back to minValue when nothing is persisted; otherwise the XML
        // default is used, or minValue if there is none. Both paths are clamped by setValue.
        setValue(restoreValue ? getPersistedInt(minValue) : (defaultValue != null ? (Integer)defaultValue : minValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
