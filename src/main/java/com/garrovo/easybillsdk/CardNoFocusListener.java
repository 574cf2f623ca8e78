/*
 * When the card number field loses focus (the payment screen moves focus away before it reads the
 * form), the spaces a pasted or grouped number carries are taken out, so the checks, the BIN and
 * the number sent all see the digits alone.
 */
package com.garrovo.easybillsdk;

import android.view.View;
import android.widget.EditText;

public class CardNoFocusListener implements View.OnFocusChangeListener {

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			EditText cardNoInput = (EditText) v;
			String typed = cardNoInput.getText().toString();
			String digits = typed.replaceAll("\\s", "");
			if (!digits.equals(typed)) {
				cardNoInput.setText(digits);
			}
		}
	}
}
