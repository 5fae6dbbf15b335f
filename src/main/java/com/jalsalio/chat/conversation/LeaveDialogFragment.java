/*
 * Asks the user to confirm leaving a conversation and reports the choice through optional accept
 * and decline callbacks, closing the dialog either way.
 */
package com.jalsalio.chat.conversation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jalsalio.chat.R;

public class LeaveDialogFragment extends DialogFragment {

	/**
	 * Both listeners are plain fields that only newInstance sets, not values kept in the arguments
	 * bundle, so either may be null; each button handler checks before calling.
	 */
	private OnAcceptListener acceptListener;
	private OnDeclineListener declineListener;

	public interface OnAcceptListener {
		void onAccept();
	}

	public interface OnDeclineListener {
		void onDecline();
	}

	public static LeaveDialogFragment newInstance(OnAcceptListener acceptListener, OnDeclineListener declineListener) {
		LeaveDialogFragment fragment = new LeaveDialogFragment();
		fragment.acceptListener = acceptListener;
		fragment.declineListener = declineListener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_warning_amber_36dp)
				.setTitle(R.string.really_leave)
				.setMessage(R.string.if_you_leave)
				.setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The accept callback is invoked before dismiss, so the leave action
						// starts while the dialog is still attached.
						if (acceptListener != null) {
							acceptListener.onAccept();
						}
						dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (declineListener != null) {
							declineListener.onDecline();
						}
						dismiss();
					}
				}).create();
	}
}
