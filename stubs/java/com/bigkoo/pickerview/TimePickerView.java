// Stand-in for the Bigkoo Android-PickerView date/time picker, built on android.app.DatePickerDialog
// (year, month and day only). A picked day reaches onTimeSelect at 00:00 of that day; cancelling
// (cancel button, back, or outside when allowed) reaches onCancel.
package com.bigkoo.pickerview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePickerView {
	public interface OnTimeSelectListener {
		void onTimeSelect(Date date, View v);

		void onCancel();
	}

	public static class Builder {
		private final Context context;
		private final OnTimeSelectListener listener;
		private boolean outSideCancelable = true;

		public Builder(Context context, OnTimeSelectListener listener) {
			this.context = context;
			this.listener = listener;
		}

		public Builder setOutSideCancelable(boolean cancelable) {
			outSideCancelable = cancelable;
			return this;
		}

		// columns: year, month, day, hour, minute, second; the date dialog always shows year, month, day
		public Builder setType(boolean[] columns) {
			return this;
		}

		public TimePickerView build() {
			return new TimePickerView(this);
		}
	}

	private final DatePickerDialog dialog;

	private TimePickerView(final Builder b) {
		Calendar now = Calendar.getInstance();
		dialog = new DatePickerDialog(b.context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				b.listener.onTimeSelect(new GregorianCalendar(year, month, day).getTime(), null);
			}
		}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		dialog.setCanceledOnTouchOutside(b.outSideCancelable);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				b.listener.onCancel();
			}
		});
	}

	public void show() {
		dialog.show();
	}
}
