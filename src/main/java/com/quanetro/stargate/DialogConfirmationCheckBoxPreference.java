package com.quanetro.stargate;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * A check box preference that asks for confirmation before being turned on.
 * 
 * A CheckBoxPreference persists a boolean value: either true or false.
 */
public class DialogConfirmationCheckBoxPreference extends CheckBoxPreference
{
	private String mConfirmationString = "";
	private Context mContext;

	public DialogConfirmationCheckBoxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;

		// The default message is the roaming-sync warning; setDialogConfirmationStringID can
		// replace it.
		mConfirmationString = mContext.getString(R.string.roam_sync_warning_dialog_text);
	}


	/**
	 * Receives the dialog's answer. Any code other than 1, including a back press, leaves the box
	 * unchecked.
	 */
	class currentClosureClass implements SimpleDialog.OnAnswerListener
	{
		public void onAnswer(int code, boolean bTrueIfBackButtonPressed)
		{
			// 1 is the "yes" answer
			if (code == 1)
			{
				// Runs CheckBoxPreference.onClick, which toggles the box on and persists the
				// change.
				superOnClick();
			}
			else
			{
				setChecked(false);
			}
		}
	}


	/**
	 * Handle a click on the check box
	 */
	@Override
	protected void onClick()
	{
		// raise the dialog if we are turning the checkbox on. no dialog if turning checkbox off
		if (!isChecked())
		{
			// make sure to use the inner class
			SimpleDialog.askYesNo(mContext, mConfirmationString, new currentClosureClass());
		}
		else
		{
			// just call parent class onClick method
			super.onClick();
		}
	}


	/**
	 * Inner classes cannot call super.onClick() directly, so this wrapper gives
	 * currentClosureClass a way to reach it.
	 */
	private void superOnClick()
	{
		// used as callback to access super onClick method from inner class
		super.onClick();
	}


	/**
	 * Set the string for the dialog confirmation message.
	 * 
	 * @param stringID
	 *            the confirmation message text
	 */
	public void setDialogConfirmationStringID(String stringID)
	{
		// Despite its name, the parameter is the message text itself, not a resource id.
		mConfirmationString = stringID;
	}
}
