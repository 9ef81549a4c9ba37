/*
 * Collects the requester's personal data (name, CPF, RG, address and up to two phones with area
 * codes), checks each field and, when all pass, writes them to the "data" preferences before
 * opening EndRequestActivity. The fields start from the Save.* values. Request.* values are
 * written on every successful finish, while Save.* values are written only when the save box is
 * checked, so leaving it unchecked keeps whatever was saved before.
 */
package com.Lanlatix.SIMapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.views.CheckinLayout;

import java.util.InputMismatchException;
import java.util.regex.Pattern;

public class RequestorActivity extends DefaultActivity {
	EditText name;
	EditText cpf;
	EditText rg;
	EditText address;
	EditText ddd1, fone1;
	EditText ddd2, fone2;
	private SharedPreferences data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize checkin layout
		CheckinLayout checkin = new CheckinLayout(this, null,
				R.layout.activity_requestor);
		setContentView(checkin);

        enableMainMenuButtons(ENABLE_ALL_ACTIVITIES);

		data = getSharedPreferences("data", Context.MODE_PRIVATE);
        setTitle(getResources().getString(R.string.request) + " (" + data.getString("city_name", "") + ")");

		name = (EditText) findViewById(R.id.colab_name);
		cpf = (EditText) findViewById(R.id.colab_cpf);
		rg = (EditText) findViewById(R.id.colab_rg);
		address = (EditText) findViewById(R.id.colab_address);
		ddd1 = (EditText) findViewById(R.id.colab_ddd1);
		fone1 = (EditText) findViewById(R.id.colab_phone1);
		ddd2 = (EditText) findViewById(R.id.colab_ddd2);
		fone2 = (EditText) findViewById(R.id.colab_phone2);

		// Pre-fill data with saved one
		name.setText(data.getString("Save.colab_name", ""));
		cpf.setText(data.getString("Save.colab_cpf", ""));
		rg.setText(data.getString("Save.colab_rg", ""));
		address.setText(data.getString("Save.colab_address", ""));
		ddd1.setText(data.getString("Save.colab_ddd1", ""));
		fone1.setText(data.getString("Save.colab_phone1", ""));
		ddd2.setText(data.getString("Save.colab_ddd2", ""));
		fone2.setText(data.getString("Save.colab_phone2", ""));

		// Setup finish request button
		Button finishRequest = (Button) findViewById(R.id.finish_request);

		finishRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every check runs even after one fails, so each wrong field shows its own error
				// at the same time.
				boolean valid = true;

				// validate name
				if (name.getText().length() == 0) {
					name.setError(getResources()
							.getString(R.string.required_error));
					valid = false;
				} else {
					name.setError(null);
				}

				// validate CPF
				if (cpf.getText().length() == 0) {
					cpf.setError(getResources()
							.getString(R.string.required_error));
					valid = false;
				} else if (!validateCPF(cpf.getText().toString())) {
					cpf.setError(getResources().getString(
							R.string.invalid_cpf_error));
					valid = false;
				} else {
					cpf.setError(null);
				}

				// validate RG
				if (rg.getText().length() == 0) {
					rg.setError(getResources()
							.getString(R.string.required_error));
					valid = false;
				} else if (!validateRG(rg.getText().toString())) {
					rg.setError(getResources().getString(
							R.string.invalid_rg_error));
					valid = false;
				} else {
					rg.setError(null);
				}

				// validate address
				if (address.getText().length() == 0) {
					address.setError(getResources().getString(
							R.string.required_error));
					valid = false;
				} else {
					address.setError(null);
				}

				// validate DDD 1
				if (!validateDDD(ddd1.getText().toString(), true)) {
					ddd1.setError(getResources().getString(
							R.string.required_error));
					valid = false;
				} else {
					ddd1.setError(null);
				}

				// validate phone 1
				if (fone1.getText().length() == 0) {
					fone1.setError(getResources().getString(
							R.string.required_error));
					valid = false;
				} else if (!validatePhone(fone1.getText().toString(), true)) {
					fone1.setError(getResources().getString(
							R.string.invalid_phone_error));
					valid = false;
				} else {
					fone1.setError(null);
				}

				// validate DDD 2
				if (!validateDDD(ddd2.getText().toString(), false)) {
					ddd2.setError(getResources().getString(
							R.string.invalid_phone_error));
					valid = false;
				} else {
					ddd2.setError(null);
				}

				// validate phone 2
				if (!validatePhone(fone2.getText().toString(), false)) {
					fone2.setError(getResources().getString(
							R.string.invalid_phone_error));
					valid = false;
				} else {
					fone2.setError(null);
				}

				if (valid) {
					SharedPreferences.Editor editor = data.edit();
					CheckBox save = (CheckBox) findViewById(R.id.colab_save);

					if (save.isChecked()) {
						editor.putString("Save.colab_name", name.getText()
								.toString());
						editor.putString("Save.colab_cpf", cpf.getText()
								.toString());
						editor.putString("Save.colab_rg", rg.getText()
								.toString());
						editor.putString("Save.colab_address", address.getText()
								.toString());
						editor.putString("Save.colab_ddd1", ddd1.getText()
								.toString());
						editor.putString("Save.colab_phone1", fone1.getText()
								.toString());
						editor.putString("Save.colab_ddd2", ddd2.getText()
								.toString());
						editor.putString("Save.colab_phone2", fone2.getText()
								.toString());
					}

					// Update the preferences
					editor.putString("Request.colab_name", name.getText()
							.toString());
					editor.putString("Request.colab_cpf", cpf.getText()
							.toString());
					editor.putString("Request.colab_rg", rg.getText()
							.toString());
					editor.putString("Request.colab_address", address.getText()
							.toString());
					editor.putString("Request.colab_ddd1", ddd1.getText()
							.toString());
					editor.putString("Request.colab_phone1", fone1.getText()
							.toString());
					editor.putString("Request.colab_ddd2", ddd2.getText()
							.toString());
					editor.putString("Request.colab_phone2", fone2.getText()
							.toString());

					editor.commit();

					Intent intent = new Intent(RequestorActivity.this,
							EndRequestActivity.class);
					startActivity(intent);
                    overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
				}
			}
		});
	}

	/**
	 * Accepts exactly 11 digits ending in two check digits. The first comes from digits 1 to 9
	 * weighted 10 down to 2, the second from digits 1 to 10 weighted 11 down to 2; each is 11
	 * minus the sum mod 11, and 10 or 11 become 0. E.g. 12345678909: sum 210, mod 11 is 1, 11 - 1
	 * = 10 gives 0; then sum 255, mod 11 is 2, 11 - 2 = 9; both match the last two digits.
	 */
	public boolean validateCPF(String CPF) {
		boolean valid = false;

		Pattern p = Pattern.compile("^\\d{11}$");

		// A string of one repeated digit passes the check-digit math, so these are refused first,
		// together with anything that is not 11 digits.
		if (CPF.equals("00000000000") || CPF.equals("11111111111")
				|| CPF.equals("22222222222") || CPF.equals("33333333333")
				|| CPF.equals("44444444444") || CPF.equals("55555555555")
				|| CPF.equals("66666666666") || CPF.equals("77777777777")
				|| CPF.equals("88888888888") || CPF.equals("99999999999")
				|| !p.matcher(CPF).find()) {

			return valid;
		}

		try {
			char dig10, dig11;
			int sm, i, r, num, peso;
			sm = 0;
			peso = 10;

			for (i = 0; i < 9; i++) {
				// Subtracting 48, the code of '0', turns a digit character into its value; the
				// regex above lets only digits reach here.
				num = CPF.charAt(i) - 48;
				sm = sm + (num * peso);
				peso = peso - 1;
			}

			r = 11 - (sm % 11);
			if ((r == 10) || (r == 11)) {
				dig10 = '0';
			} else {
				dig10 = (char) (r + 48);
			}

			sm = 0;
			peso = 11;

			for (i = 0; i < 10; i++) {
				num = CPF.charAt(i) - 48;
				sm = sm + (num * peso);
				peso = peso - 1;
			}

			r = 11 - (sm % 11);
			if ((r == 10) || (r == 11)) {
				dig11 = '0';
			} else {
				dig11 = (char) (r + 48);
			}

			if ((dig10 == CPF.charAt(9)) && (dig11 == CPF.charAt(10))) {
				valid = true;
			}

		} catch (InputMismatchException erro) {
			return valid;
		}

		return valid;

	}

	/**
	 * An area code is exactly two digits; when not required, an empty string is also accepted.
	 */
	private boolean validateDDD(String ddd, boolean required) {
		final Pattern p = Pattern.compile("^\\d{2}$");

		if (required) {
			return p.matcher(ddd).find();
		} else {
			return ddd.length() == 0 || ((ddd.length() > 0) && p.matcher(ddd).find());
		}
		
	}

	private boolean validatePhone(String fone, boolean required) {
		// Eight or nine digits, e.g. 12345678 or 912345678; a space or dash fails the match.
		final Pattern p = Pattern.compile("^\\d{8,9}$");

		if (required) {
			return p.matcher(fone).find();
		} else {
            return fone.length() == 0 || ((fone.length() > 0) && p.matcher(fone).find());
        }
	}
	
	private boolean validateRG(String rg) {
		// Any five to nine characters pass, letters and punctuation included, since only the
		// length is checked.
		final Pattern p = Pattern.compile("^.{5,9}$");
		
		return p.matcher(rg).find();
	}
}
