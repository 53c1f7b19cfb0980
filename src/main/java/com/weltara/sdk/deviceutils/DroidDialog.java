/*
 * Shows a text in a framework AlertDialog. The Builder gathers the text, which is "" unless
 * readFile sets it, and the cancel behaviour; show then creates and displays the dialog. Because
 * show displays a dialog, it has to run on the UI thread, for example through
 * ActivityUtil.runTaskOnUIThread.
 */
package com.weltara.sdk.deviceutils;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * A plain framework dialog that shows a text, such as the content of a log file.
 */
public class DroidDialog {

	public static class Builder {
		private final Activity activity;
		private String text = "";
		private boolean cancelable = true;
		private boolean cancelableOnTouchOutside = true;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Takes the file's content as the text; a file that can't be read shows why.
		 */
		public Builder readFile(String path) {
			try {
				InputStream inputStream = new FileInputStream(path);
				try {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int count;
					// All bytes are gathered before decoding, so a UTF-8 character split across
					// two 4096-byte reads still decodes correctly.
					while ((count = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, count);
					}
					text = outputStream.toString("UTF-8");
				} finally {
					inputStream.close();
				}
			} catch (Throwable e) {
				// The failure becomes the dialog text, showing the path and the exception, and no
				// exception is thrown.
				text = "Can't read " + path + ": " + e.toString();
			}
			return this;
		}

		public Builder cancelable(boolean cancelable, boolean cancelableOnTouchOutside) {
			this.cancelable = cancelable;
			this.cancelableOnTouchOutside = cancelableOnTouchOutside;
			return this;
		}

		/**
		 * Shows the text with an OK button, which closes the dialog also when it is not cancelable.
		 */
		public AlertDialog show() {
			AlertDialog dialog = new AlertDialog.Builder(activity)
					.setMessage(text)
					.setCancelable(cancelable)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			// Set on the created dialog, because AlertDialog.Builder has no setter for
			// touch-outside cancelling.
			dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
			dialog.show();
			return dialog;
		}
	}
}
