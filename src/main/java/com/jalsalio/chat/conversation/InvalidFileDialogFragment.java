/*
 * Shows a warning dialog saying that a picked file could not be attached, with a single OK button
 * that only dismisses it.
 */
package com.jalsalio.chat.conversation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jalsalio.chat.R;

public class InvalidFileDialogFragment extends DialogFragment {

	/**
	 * Takes no arguments, so the framework can recreate the fragment without any saved state.
	 */
	public static InvalidFileDialogFragment newInstance() {
		return new InvalidFileDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_warning_amber_36dp)
				.setTitle(R.string.could_not_attach_file)
				.setMessage(R.string.if_you_picked_file_from_cloud)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				}).create();
	}
}
