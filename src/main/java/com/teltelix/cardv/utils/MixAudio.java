/*
 * AsyncTask with no parameter, progress or result types; its background step returns null at once.
 */
package com.teltelix.cardv.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;

public class MixAudio extends AsyncTask<Void, Void, Void> {
	private ProgressDialog progressDialog;

	@Override
	protected Void doInBackground(Void... voids) {
		return null;
	}
}
