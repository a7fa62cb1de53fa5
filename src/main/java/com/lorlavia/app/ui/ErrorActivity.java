/*
 * Shows an error as a non-cancelable message dialog, using a title and message taken from the
 * launching intent. When no message is supplied but a serialized ExceptionWithErrorCode is
 * present, buildTitleAndMessage turns the error's category, code and name into the text.
 */
package com.lorlavia.app.ui;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.ui.dialog.MessageDialogFragment;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

public class ErrorActivity extends AppCompatActivity {
	private String title;
	private String message;
	private ExceptionWithErrorCode error;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		this.title = getIntent().getStringExtra("arg.EXTRA_TITLE");
		if(TextUtils.isEmpty(title)) {
			title = TheApp.getAppContext().getString(R.string.label_notification_title_error);
		}
		message = getIntent().getStringExtra("arg.EXTRA_MESSAGE");
		error = (ExceptionWithErrorCode) getIntent().getSerializableExtra("arg.EXTRA_ERROR");

		// The built pair replaces the title as well, even when the intent supplied one.
		if(message == null && error != null) {
			Pair<String, String> pair = buildTitleAndMessage(error);
			title = pair.first;
			message = pair.second;
		}

		// The dialog is added only on first creation; after recreation the fragment manager
		// restores the existing dialog.
		if(bundle == null) {
			DialogFragment f = MessageDialogFragment.newInstance(0, 0, title, message);
			f.setCancelable(false);
			f.show(getFragmentManager(), "ErrorDialogFragment");
		}
	}

	/**
	 * Category 1 gives the connection-error text, category 12 shows only the error's name, and
	 * every other category gives the unknown-error text plus the code and, if present, the name. A
	 * null exception yields two empty strings.
	 */
	public static Pair<String, String> buildTitleAndMessage(ExceptionWithErrorCode e) {
		Context ctx = TheApp.getAppContext();
		StringBuilder title = new StringBuilder();
		StringBuilder message = new StringBuilder();
		if(e != null) {
			final int code = e.getErrorCode();
			final int category = e.getCategory();

			if(category == 1) {
				title.append(ctx.getString(R.string.error_title_connection_error));
				message.append(ctx.getString(R.string.error_message_connection_error));
			} else if(category == 12) {
				title.append(ctx.getString(R.string.label_notification_title_error));
				message.append(e.getName());
			} else {
				title.append(ctx.getString(R.string.label_notification_title_error));
				message.append(ctx.getString(R.string.error_message_unknown));
				message.append('\n');
				message.append(String.format(ctx.getString(R.string.error_message_code), code));
				if(e.getName() != null) {
					message.append('\n');
					message.append(e.getName());
				}
			}
		}
		return new Pair<>(title.toString(), message.toString());
	}
}
