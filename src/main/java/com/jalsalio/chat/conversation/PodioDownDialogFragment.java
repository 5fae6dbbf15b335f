/*
 * Shows an error alert with two choices: leave opens the status page through an ACTION_VIEW intent
 * and closes the dialog, while cancel only closes it.
 */
package com.jalsalio.chat.conversation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalsalio.chat.R;

/**
 * Used to inform the user that Podio is down and the status page should be visited.
 */
public class PodioDownDialogFragment extends DialogFragment {

    /**
     * Creates a new instance of the class.
     */
    public static PodioDownDialogFragment newInstance() {
        // No arguments are stored, so recreating the dialog needs no saved state.
        return new PodioDownDialogFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_error_red_36dp).setTitle(
                R.string.check_status).setMessage(R.string.podio_unavailable).setPositiveButton(
                R.string.leave, (DialogInterface dialog, int whichButton) -> {

                    // Open status page
                    Context context = getActivity().getApplicationContext();
                    // Started from the application context, which is not an activity, so
                    // FLAG_ACTIVITY_NEW_TASK is required for the launch to be allowed.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://status.jalsalio.com")).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK));
                    // After the launch request the dialog is closed, as the cancel button also
                    // does.
                    dismiss();
                }).setNegativeButton(R.string.cancel, (dialog, whichButton) -> dismiss()).create();
    }
}
