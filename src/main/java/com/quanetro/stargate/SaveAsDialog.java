/*
 * Builds the save-as dialog in one static call, wires its three buttons and its cancel listener,
 * and reports the user's choice to the listener once. Save checks the typed name against the
 * directory before closing, and all paths end in answer, whose flag stops a second callback.
 */
package com.quanetro.stargate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Asks for a file name in a directory. Buttons: 1 save (name is the full path), 2 cancel (also
 * Back), 3 browse for another directory (name is the typed name).
 */
public class SaveAsDialog extends Dialog
{
	public static final int BUTTON_SAVE = 1;
	public static final int BUTTON_CANCEL = 2;
	public static final int BUTTON_BROWSE = 3;

	public interface OnButtonClickListener
	{
		public void onButtonClick(int id, String name);
	}

	private OnButtonClickListener mListener;
	private String mDirectory;
	private EditText mNameEdit;
	/**
	 * Set by the first answer, so any later click or cancel after that gives the listener no
	 * second call.
	 */
	private boolean mAnswered = false;

	private SaveAsDialog(Context context)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/** fileName is the name used when proposedName is null. */
	public static SaveAsDialog show(Context context, String fileName, String proposedName, String startDir, OnButtonClickListener listener)
	{
		final SaveAsDialog dlg = new SaveAsDialog(context);
		dlg.mListener = listener;
		dlg.mDirectory = startDir;
		dlg.setContentView(R.layout.save_as_dialog);
		dlg.mNameEdit = (EditText)dlg.findViewById(R.id.save_as_name_edit_id);
		dlg.mNameEdit.setText(proposedName != null ? proposedName : fileName);
		((TextView)dlg.findViewById(R.id.save_as_browse_path_id)).setText(startDir);
		dlg.findViewById(R.id.save_as_save_button_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.save();
			}
		});
		dlg.findViewById(R.id.save_as_cancel_button_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		dlg.findViewById(R.id.save_as_browse_link_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissing does not run the cancel listener, so this path answers only once,
				// with the raw typed name and not a path.
				dlg.dismiss();
				dlg.answer(BUTTON_BROWSE, dlg.mNameEdit.getText().toString());
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dlg.answer(BUTTON_CANCEL, null);
			}
		});
		dlg.show();
		return dlg;
	}

	private void save()
	{
		// Trimmed first, so a name of only spaces counts as empty.
		String name = mNameEdit.getText().toString().trim();
		int error = 0;
		File file = new File(mDirectory, name);
		// Checks run in order, empty name, then existing file, then a directory that cannot be
		// written, and only the first failure is shown; for example an existing "a.txt" in a
		// read-only directory reports that the file exists.
		if (name.length() == 0)
			error = R.string.STR_SAVE_AS_FILE_NAME_NOT_SPECIFIED;
		else if (file.exists())
			error = R.string.STR_SAVE_AS_FILE_EXISTS;
		else if (!new File(mDirectory).canWrite())
			error = R.string.STR_SAVE_AS_FILE_READONLY;
		if (error != 0) {
			Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
			// On error the dialog stays open for another try, and the listener is not called.
			return;
		}
		dismiss();
		// The directory and the name are joined, so "/sdcard/docs" and "a.txt" give
		// "/sdcard/docs/a.txt".
		answer(BUTTON_SAVE, file.getPath());
	}

	private void answer(int id, String name)
	{
		if (mAnswered)
			return;
		mAnswered = true;
		if (mListener != null)
			mListener.onButtonClick(id, name);
	}
}
