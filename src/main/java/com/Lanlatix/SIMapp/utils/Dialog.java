/*
 * Shows modal dialogs for an Activity. One is a message with a single OK button whose
 * NoOpOnClickListener does nothing beyond the button's dismissal. The other is a titled list whose
 * chosen entry goes to the caller's listener.
 */
package com.Lanlatix.SIMapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.json.JSONArray;

public class Dialog {

	public static void alert(Activity activity, String Title, CharSequence message) {

		AlertDialog dialogBuilder = new AlertDialog.Builder(activity).create();
		dialogBuilder.setTitle(Title);
		dialogBuilder.setMessage(message);
		dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new NoOpOnClickListener());
		dialogBuilder.show();
	}

	static void selectDistrict(Activity activity, final CharSequence[] itens, final SharedPreferences.Editor delivery, final JSONArray districtPrice, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Informe seu bairro");
		// Tapping an entry passes its index in itens to listener as the which argument.
		builder.setItems(itens, listener);
		AlertDialog alert = builder.create();
		alert.show();
	}

}
