/*
 * Shows either a one-button message or a yes/no question without a title bar. The message form
 * reports only through a dismiss callback, and the question form reports through an answer
 * callback. Each question answer passes through answer, which lets only the first one reach the
 * listener.
 */
package com.quanetro.stargate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A message with OK (alert), or a question with Yes and No (askYesNo). Answers: 1 yes, 2 no,
 * 3 cancel; Back answers 3 with isBackButton true.
 */
public class SimpleDialog extends Dialog
{
	public static final int ANSWER_YES = 1;
	public static final int ANSWER_NO = 2;
	public static final int ANSWER_CANCEL = 3;

	public interface OnDismissListener
	{
		public void onDismiss();
	}

	public interface OnAnswerListener
	{
		public void onAnswer(int answer, boolean isBackButton);
	}

	private OnDismissListener mDismissListener;
	private OnAnswerListener mAnswerListener;
	/**
	 * Guards the answer callback so it fires at most once per dialog.
	 */
	private boolean mAnswered = false;

	private SimpleDialog(Context context)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static SimpleDialog alert(Context context, String message, OnDismissListener listener)
	{
		final SimpleDialog dlg = new SimpleDialog(context);
		dlg.mDismissListener = listener;
		dlg.setContentView(R.layout.simple_dialog_layout);
		((TextView)dlg.findViewById(R.id.simple_dialog_message_id)).setText(message);
		dlg.findViewById(R.id.simple_dialog_ok_button_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// Back also dismisses the dialog, so this callback runs after OK and after Back alike,
		// with no way to tell the two apart.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (dlg.mDismissListener != null)
					dlg.mDismissListener.onDismiss();
			}
		});
		dlg.show();
		return dlg;
	}

	public static SimpleDialog askYesNo(Context context, String question, OnAnswerListener listener)
	{
		final SimpleDialog dlg = new SimpleDialog(context);
		dlg.mAnswerListener = listener;
		dlg.setContentView(R.layout.simple_question_layout);
		((TextView)dlg.findViewById(R.id.simple_dialog_message_id)).setText(question);
		dlg.bindAnswer(R.id.simple_dialog_yes_button_id, ANSWER_YES);
		dlg.bindAnswer(R.id.simple_dialog_no_button_id, ANSWER_NO);
		// With the cancel button hidden, ANSWER_CANCEL can come only from Back or another cancel
		// of the dialog.
		dlg.findViewById(R.id.simple_dialog_cancel_button_id).setVisibility(View.GONE);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dlg.answer(ANSWER_CANCEL, true);
			}
		});
		dlg.show();
		return dlg;
	}

	private void bindAnswer(int buttonId, final int answer)
	{
		((Button)findViewById(buttonId)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissing first does not trigger the cancel listener, so a button click never
				// also produces ANSWER_CANCEL.
				dismiss();
				answer(answer, false);
			}
		});
	}

	private void answer(int answer, boolean isBackButton)
	{
		// A second answer, such as a cancel arriving after a click, is dropped.
		if (mAnswered)
			return;
		mAnswered = true;
		if (mAnswerListener != null)
			mAnswerListener.onAnswer(answer, isBackButton);
	}
}
