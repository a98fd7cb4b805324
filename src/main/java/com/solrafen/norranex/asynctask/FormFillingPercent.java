/*
 * Computes how much of a form is filled, as a percentage of required, enabled inputs that hold a
 * value. The result is written as text like "66%" into the given view on the UI thread.
 */
package com.solrafen.norranex.asynctask;

import android.os.AsyncTask;
import android.widget.TextView;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;

public class FormFillingPercent extends AsyncTask<String, Void, Integer> {

	private SFormValue formValue;
	private List<Control> controls;

	private TextView percentView;

	public FormFillingPercent(List<Control> controls, SFormValue formValue, TextView percentView) {
		this.controls = controls;
		this.percentView = percentView;
		this.formValue = formValue;
	}

	@Override
	protected Integer doInBackground(String... strings) {
		int requiredCount = 0;
		int filledCount = 0;

		for (Control control : controls) {
			if (control instanceof FormInput) {
				FormInput input = (FormInput) control;
				if (input != null && input.isRequired()) {
					SValue val = formValue.getValueByControlId(control.getControlId());
					// Controls with no value or a disabled value do not count toward the total, so
					// hiding a required field raises the percentage.
					if (val != null && val.isEnabled()) {
						requiredCount++;
						if (!val.isEmpty()) {
							filledCount++;
						}
					}
				}
			}
		}

		try {
			// Integer division truncates: 2 filled of 3 required gives 200 / 3 = 66. With no
			// required inputs the form counts as complete (100).
			return requiredCount == 0 ? 100 : (filledCount * 100) / requiredCount;
		} catch (ArithmeticException e) {
			return 0;
		}
	}

	@Override
	protected void onPostExecute(Integer percent) {
		super.onPostExecute(percent);

		if (percentView != null) {
			percentView.setText(percent + "%");
		}
	}
}
