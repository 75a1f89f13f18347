/*
 * Wraps a Dialog around an inflated layout. builder() must run first because every setter writes
 * to the views and the dialog it creates, and show() comes last. The buttons keep the visibility
 * the layout gives them until their setter shows them. The edit box's text reaches the
 * CustomDialogListener only through the positive button.
 */
package com.teltelix.cardv.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrovia.sportdv.R;

/**
 * The app's own alert dialog: a title, a message, an optional edit box, an optional
 * "I agree" check box and up to two buttons. Built with builder() and the chained setters,
 * then show(). Any button runs its listener and closes the dialog; the positive button in
 * edit mode also hands the typed text to the CustomDialogListener (null when nothing was typed).
 * With a check text the positive button works only while the box is ticked.
 */
public class CustomerDialog {

	public interface CustomDialogListener {
		void onConform(String text);
	}

	private final Context context;
	/**
	 * May be null, in which case the typed text is simply not delivered.
	 */
	private final CustomDialogListener listener;
	private Dialog dialog;
	private TextView txt_title;
	public TextView txt_msg;
	private EditText edit_text;
	private CheckBox check_box;
	private Button btn_neg;
	private Button btn_pos;
	/**
	 * Set by setEditMode and setEditText; decides whether the positive button reads the edit box.
	 */
	private boolean editMode;

	public CustomerDialog(Context context) {
		this(context, null);
	}

	public CustomerDialog(Context context, CustomDialogListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public CustomerDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_customer_dialog, null);
		txt_title = (TextView) view.findViewById(R.id.dialog_title);
		txt_msg = (TextView) view.findViewById(R.id.dialog_msg);
		edit_text = (EditText) view.findViewById(R.id.dialog_edit);
		check_box = (CheckBox) view.findViewById(R.id.dialog_check);
		btn_neg = (Button) view.findViewById(R.id.dialog_negative);
		btn_pos = (Button) view.findViewById(R.id.dialog_positive);
		dialog = new Dialog(context);
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		return this;
	}

	public CustomerDialog setTitle(String title) {
		txt_title.setText(title);
		// An empty or null title hides the row entirely instead of leaving a blank line.
		txt_title.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		return this;
	}

	public CustomerDialog setMsg(CharSequence msg) {
		txt_msg.setText(msg);
		txt_msg.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
		return this;
	}

	public CustomerDialog setCheckText(String text) {
		check_box.setText(text);
		check_box.setVisibility(View.VISIBLE);
		check_box.setChecked(false);
		// The box starts unticked with the positive button disabled. Ticking enables the button
		// and unticking disables it again. setPositiveButton never changes the enabled state, so
		// the two setters may be called in either order.
		btn_pos.setEnabled(false);
		check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btn_pos.setEnabled(isChecked);
			}
		});
		return this;
	}

	public CustomerDialog setCancelable(boolean cancel) {
		// With false, the back key no longer closes the dialog.
		dialog.setCancelable(cancel);
		return this;
	}

	public CustomerDialog setEditMode(boolean edit) {
		editMode = edit;
		edit_text.setVisibility(edit ? View.VISIBLE : View.GONE);
		return this;
	}

	public CustomerDialog setEditText(String text) {
		// Setting text turns on edit mode, so the positive button will report the text.
		setEditMode(true);
		edit_text.setText(text);
		if (text != null) {
			// Puts the cursor after the preset text.
			edit_text.setSelection(text.length());
		}
		return this;
	}

	public CustomerDialog setTextListener(TextWatcher watcher) {
		edit_text.addTextChangedListener(watcher);
		return this;
	}

	public EditText getEditText() {
		return edit_text;
	}

	public CustomerDialog setPositiveButton(String text, final View.OnClickListener l) {
		btn_pos.setText(text);
		btn_pos.setVisibility(View.VISIBLE);
		btn_pos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller's listener runs first, then the text hand-off, then the dismiss, so
				// both run while the edit box can still be read.
				if (l != null) {
					l.onClick(v);
				}
				if (editMode && listener != null) {
					String typed = edit_text.getText().toString();
					// An empty box gives null rather than "", so a cleared field reports null.
					listener.onConform(typed.length() > 0 ? typed : null);
				}
				dialog.dismiss();
			}
		});
		return this;
	}

	public CustomerDialog setNegativeButton(String text, final View.OnClickListener l) {
		btn_neg.setText(text);
		btn_neg.setVisibility(View.VISIBLE);
		btn_neg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (l != null) {
					l.onClick(v);
				}
				// The negative button never calls onConform.
				dialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		dialog.show();
	}
}
