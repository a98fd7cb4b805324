/*
 * Non-cancelable progress dialog showing a label and either an "intermediate" bar or a 0–100
 * progress bar. Setters always store their value, but touch the views only after onCreateDialog
 * has inflated them. onCreateDialog then replays the stored label, mode and percentage, so callers
 * may use the setters before or after show.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;

/**
 * Custom dialog for progress on long processes
 * 
 */
public class CustomProgressDialog extends DialogFragment {

	private ProgressBar nonintermediateprogressBar, intermediateprogressBar;
	private TextView labelView;
	/**
	 * Stays false until the views exist; the setters check it so they never reach null views.
	 */
	private boolean isCreated = false;
	private String label;
	private boolean isIntermediate;
	private int progressPercentage;

	/**
	 * show only queues the fragment transaction, so the dialog may not be created yet when this
	 * returns; the values set here are applied later by onCreateDialog.
	 */
	public static CustomProgressDialog show(Activity activity, String label,
			boolean isIntermediate) {
		final CustomProgressDialog custom = new CustomProgressDialog();
		custom.setLabel(label);
		custom.setIntermediate(isIntermediate);
		custom.setCancelable(false);
		custom.show(activity.getFragmentManager(), custom.getClass()
				.getSimpleName());
		custom.setCancelable(false);
		return custom;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.custom_progress_dialog, null);
		labelView = (TextView) view.findViewById(R.id.label);
		nonintermediateprogressBar = (ProgressBar) view
				.findViewById(R.id.nonintermediate_progress_bar);
		// With a maximum of 100 the percentage maps directly, so 50 fills half the bar.
		nonintermediateprogressBar.setMax(100);
		intermediateprogressBar = (ProgressBar) view
				.findViewById(R.id.intermediate_progress_bar);
		// Must be set before the replay below, or the setters would only store the values and
		// leave the new views blank.
		isCreated = true;
		setLabel(label);
		setIntermediate(isIntermediate);
		setProgressPercentage(progressPercentage);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view)
				.setCancelable(false);
		return builder.create();
	}

	/**
	 * When true, the intermediate bar is visible and the other bar is INVISIBLE, keeping its
	 * space; when false, the reverse.
	 */
	public void setIntermediate(boolean isIntermediate) {
		this.isIntermediate = isIntermediate;
		if (isCreated) {
			if (isIntermediate) {
				intermediateprogressBar.setVisibility(View.VISIBLE);
				nonintermediateprogressBar.setVisibility(View.INVISIBLE);
			} else {
				intermediateprogressBar.setVisibility(View.INVISIBLE);
				nonintermediateprogressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setLabel(String label) {
		this.label = label;
		if (isCreated) {
			labelView.setText(label);
		}
	}

	/**
	 * The value is stored even before creation, so a dialog recreated later shows the latest
	 * percentage.
	 */
	public void setProgressPercentage(int percentage) {
		progressPercentage = percentage;
		if (isCreated) {
			nonintermediateprogressBar.setProgress(percentage);
		}
	}

}
