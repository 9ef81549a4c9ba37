package com.lanlatix.simapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.json.JSONArray;

public class Dialog {
	public static void alert(Activity act, String title, CharSequence message) {
		AlertDialog dialogBuilder = new AlertDialog.Builder(act).create();
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);
		// The empty listener still lets the button dismiss the dialog.
		dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		dialogBuilder.show();
	}

	static void selectDistrict(Activity act, CharSequence[] itens,
			final SharedPreferences.Editor editor, final JSONArray districts, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("Informe seu bairro");
		// The listener gets the index of the tapped entry in itens.
		builder.setItems(itens, listener);
		AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}
}
