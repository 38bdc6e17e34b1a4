/*
 * A text-entry preference whose dialog field accepts only digits, masked as they are typed on
 * newer platform levels.
 */
package com.weltero.tpcontrol.utils;

import android.content.Context;
import android.os.Build;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class NumberBoxPreference extends EditTextPreference {

	public NumberBoxPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		// TYPE_NUMBER_VARIATION_PASSWORD exists only above GINGERBREAD_MR1, so older devices get
		// plain numeric input. The type is set before the superclass places the field in the
		// dialog.
		editText
				.setInputType(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1 ? InputType.TYPE_NUMBER_VARIATION_PASSWORD
						| InputType.TYPE_CLASS_NUMBER
						: InputType.TYPE_CLASS_NUMBER);
		super.onAddEditTextToDialogView(dialogView, editText);
	}
}
