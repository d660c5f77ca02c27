/*
 * Edit-text preference that persists its value as an int rather than a string and shows the last
 * accepted value as its summary.
 */
package com.daldetia.gsmmodememulator;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class IntEditTextPreference extends EditTextPreference {
	public IntEditTextPreference(Context context) {
		super(context);
	}

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The edit text shows the stored int, or "-1" when none is stored; defaultReturnValue is
	 * ignored.
	 */
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return String.valueOf(getPersistedInt(-1));
    }

	@Override
    protected boolean persistString(String value) {
		// Non-numeric or empty text is not stored, and the summary keeps the stored value.
		int number;
		try {
			number = Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return false;
		}
		// The summary changes only after the text has parsed as an int.
		setSummary(value);
		return persistInt(number);
    }
}
