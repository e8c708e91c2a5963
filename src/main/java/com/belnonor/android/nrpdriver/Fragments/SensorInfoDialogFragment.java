/*
 * Builds a one-button AlertDialog from two strings kept in the fragment's argument Bundle and
 * joined by a blank line. Create it through newInstance rather than the bare constructor.
 * onCreateDialog reads both keys from getArguments, and keeping them there lets the framework
 * rebuild the dialog with the same text.
 */
package com.belnonor.android.nrpdriver.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.belnonor.android.nrpdriver.R;

/**
 * Shows the resource string and the system info (the SYST:INFO? reply) of one sensor; OK closes
 * it.
 */
public class SensorInfoDialogFragment extends DialogFragment {
    private static final String RES_STRING = "RES_STRING";
    private static final String SYSTEM_INFO = "SYSTEM_INFO";

    public static SensorInfoDialogFragment newInstance(String resString, String systemInfo) {
        SensorInfoDialogFragment fragment = new SensorInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(RES_STRING, resString);
        args.putString(SYSTEM_INFO, systemInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing string under either key is concatenated as the text "null". The null listener
        // means OK only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sensor_info_title)
                .setMessage(getArguments().getString(RES_STRING) + "\n\n" + getArguments().getString(SYSTEM_INFO))
                .setPositiveButton(R.string.text_wait_dialog_button_ok, null)
                .create();
    }
}
