/*
 * Shows a prompt and an editable text field, filled from the launching Intent's EXTRA_PROMPT and
 * EXTRA_DEFAULT extras, and hands the edited text back to the caller. The okay and cancel buttons
 * share one click listener that dispatches by view id. Okay returns RESULT_OK with the text under
 * EXTRA_RESULT, cancel returns RESULT_CANCELED with no data, and both finish the activity.
 */
package com.bumptech.bumpapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextActivity extends Activity {

	public static final String EXTRA_PROMPT = "EXTRA_PROMPT";
	public static final String EXTRA_DEFAULT = "EXTRA_DEFAULT";
	public static final String EXTRA_RESULT = "EXTRA_RESULT";
	
	private EditText text;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(BumpResources.layout.bump_edit_text);
		
		findViewById(BumpResources.id.edit_text_cancel).setOnClickListener(onClickListener);
		findViewById(BumpResources.id.edit_text_okay).setOnClickListener(onClickListener);
		
		final Intent intent = getIntent();
		final String strPrompt = intent.getStringExtra(EXTRA_PROMPT);
		final String strText = intent.getStringExtra(EXTRA_DEFAULT);
		
		final TextView prompt = (TextView) findViewById(BumpResources.id.prompt_edit_text);
		prompt.setText(strPrompt);
		text = (EditText) findViewById(BumpResources.id.text_edit_text);
		text.setText(strText);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		text.requestFocus();
		// The soft keyboard is requested 100 ms after focus is requested, from the view's message
		// queue, rather than directly inside onResume.
		text.postDelayed(new Runnable() {
		    public void run() {
		        final InputMethodManager imm = (InputMethodManager) text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(text, 0);
		    }
		}, 100);
	}
	
	public void onOkayButton(View v) {
		final Intent intent = new Intent();
		intent.putExtra(EXTRA_RESULT, text.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void onCancelButton(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Any id other than the two buttons falls through with no effect.
			if (v.getId() == BumpResources.id.edit_text_cancel)
				onCancelButton(v);
			else if (v.getId() == BumpResources.id.edit_text_okay)
				onOkayButton(v);
		}
	};
}
