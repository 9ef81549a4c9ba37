/*
 * Lets the user keep contributor details (name, CPF, RG, address and up to two phone numbers) in
 * the "data" preferences under Save.* keys. onCreate fills the eight EditTexts from those keys,
 * defaulting to empty text. The clear button removes the keys and blanks the fields; the save
 * button checks every field before writing. Each check sets or clears its own field's error
 * marker, and all checks run even after one fails, so every bad field is flagged at once. Nothing
 * is stored unless all checks pass.
 */
package com.Lanlatix.SIMapp.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.views.CheckinLayout;

import java.util.InputMismatchException;
import java.util.regex.Pattern;

public class MyDataActivity extends DefaultActivity {
	/**
	 * This is the same "data" preferences file that EntitiesActivity reads and writes.
	 */
	SharedPreferences data;
	EditText name, cpf, rg, address, ddd1, fone1, ddd2, fone2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CheckinLayout layout = new CheckinLayout(this, null, R.layout.activity_my_data);
		setContentView(layout);
		enableMainMenuButtons(ENABLE_ALL_ACTIVITIES);

		data = getSharedPreferences("data", MODE_PRIVATE);
		
		name = (EditText) findViewById(R.id.colab_name);
		cpf = (EditText) findViewById(R.id.colab_cpf);
		rg = (EditText) findViewById(R.id.colab_rg);
		address = (EditText) findViewById(R.id.colab_address);
		ddd1 = (EditText) findViewById(R.id.colab_ddd1);
		fone1 = (EditText) findViewById(R.id.colab_phone1);
		ddd2 = (EditText) findViewById(R.id.colab_ddd2);
		fone2 = (EditText) findViewById(R.id.colab_phone2);
		
		name.setText(data.getString("Save.colab_name", ""));
		cpf.setText(data.getString("Save.colab_cpf", ""));
		rg.setText(data.getString("Save.colab_rg", ""));
		address.setText(data.getString("Save.colab_address", ""));
		ddd1.setText(data.getString("Save.colab_ddd1", ""));
		fone1.setText(data.getString("Save.colab_phone1", ""));
		ddd2.setText(data.getString("Save.colab_ddd2", ""));
		fone2.setText(data.getString("Save.colab_phone2", ""));
		
		Button clearData = (Button) findViewById(R.id.clear_data);
		clearData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences.Editor editor = data.edit();
				// Only the Save.* keys are removed here; any Request.* entries written by
				// EntitiesActivity remain.
				editor.remove("Save.colab_name");
				editor.remove("Save.colab_cpf");
				editor.remove("Save.colab_rg");
				editor.remove("Save.colab_address");
				editor.remove("Save.colab_ddd1");
				editor.remove("Save.colab_phone1");
				editor.remove("Save.colab_ddd2");
				editor.remove("Save.colab_phone2");
				editor.commit();

				name.setText("");
				cpf.setText("");
				rg.setText("");
				address.setText("");
				ddd1.setText("");
				fone1.setText("");
				ddd2.setText("");
				fone2.setText("");

				Dialog.alert(MyDataActivity.this, "Meus Dados", "Seus dados foram limpos com sucesso!");
			}
		});
		
		Button saveData = (Button) findViewById(R.id.save_data);
		saveData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts true and any failing check sets it false, so one failure blocks the save
				// without skipping later checks.
				boolean validateSuccess = true;
				
				// Nome
				if (name.getText().length() == 0) {
					name.setError(getResources().getString(R.string.required_error));
					validateSuccess = false;
				} else {
					name.setError(null);
				}
				
				// CPF
				if (cpf.getText().length() == 0) {
					cpf.setError(getResources().getString(R.string.required_error));
					validateSuccess = false;
				} else if (!validateCPF(cpf.getText().toString())) {
					cpf.setError(getResources().getString(R.string.invalid_cpf_error));
					validateSuccess = false;
				} else {
					cpf.setError(null);
				}
				
				// RG
				if (rg.getText().length() == 0) {
					rg.setError(getResources().getString(R.string.required_error));
					validateSuccess = false;
				} else if (!validateRG(rg.getText().toString())) {
					rg.setError(getResources().getString(R.string.invalid_rg_error));
					validateSuccess = false;
				} else {
					rg.setError(null);
				}
				
				// Endereço
				if (address.getText().length() == 0) {
					address.setError(getResources().getString(R.string.required_error));
					validateSuccess = false;
				} else {
					address.setError(null);
				}
				
				// DDD1
				if (!validateDDD(ddd1.getText().toString(), true)) {
					ddd1.setError(getResources().getString(R.string.required_error));
					validateSuccess = false;
				} else {
					ddd1.setError(null);
				}
				
				// Telefone 1
				if (fone1.getText().length() == 0) {
					fone1.setError(getResources().getString(R.string.required_error));
					validateSuccess = false;
				} else if (!validatePhone(fone1.getText().toString(), true)) {
					fone1.setError(getResources().getString(R.string.invalid_phone_error));
					validateSuccess = false;
				} else {
					fone1.setError(null);
				}
				
				// DDD2
				if (!validateDDD(ddd2.getText().toString(), false)) {
					ddd2.setError(getResources().getString(R.string.invalid_phone_error));
					validateSuccess = false;
				} else {
					ddd2.setError(null);
				}
				
				// Telefone 2
				if (!validatePhone(fone2.getText().toString(), false)) {
					fone2.setError(getResources().getString(R.string.invalid_phone_error));
					validateSuccess = false;
				} else {
					fone2.setError(null);
				}

				
				// Salva os dados caso sejam válidos
				if (validateSuccess) {
					SharedPreferences.Editor editor = data.edit();
					editor.putString("Save.colab_name", name.getText().toString());
					editor.putString("Save.colab_cpf", cpf.getText().toString());
					editor.putString("Save.colab_rg", rg.getText().toString());
					editor.putString("Save.colab_address", address.getText().toString());
					editor.putString("Save.colab_ddd1", ddd1.getText().toString());
					editor.putString("Save.colab_phone1", fone1.getText().toString());
					editor.putString("Save.colab_ddd2", ddd2.getText().toString());
					editor.putString("Save.colab_phone2", fone2.getText().toString());
					editor.commit();
					
					Dialog.alert(MyDataActivity.this, "Meus Dados", "Seus dados foram salvos com sucesso!");
				}
			}
		});
	}

	/**
	 * Validação de CPF
	 */
	public boolean validateCPF(String CPF) {
		// Anything that is not exactly eleven digits is rejected, and so is one digit repeated
		// eleven times. The repeats must be caught first because they pass the arithmetic:
		// 11111111111 yields check digits 1 and 1.
		boolean valid = false;
		Pattern regExp = Pattern.compile("^\\d{11}$");

		// considera-se erro CPF's formados por uma sequencia de numeros iguais
		if (CPF.equals("00000000000") || CPF.equals("11111111111") || CPF.equals("22222222222") ||
				CPF.equals("33333333333") || CPF.equals("44444444444") || CPF.equals("55555555555") || 
				CPF.equals("66666666666") || CPF.equals("77777777777") || CPF.equals("88888888888") || 
				CPF.equals("99999999999") || !regExp.matcher(CPF).find()
		) {
			return false;
		}

		try {
			int sm = 0, peso = 10;

			for (int i = 0; i < 9; i++) {
				// Subtracting 48, the character code of '0', turns a digit character into its
				// numeric value. The regex has already ensured that all eleven characters are
				// digits.
				int num = CPF.charAt(i) - 48;
				sm = sm + (num * peso);
				peso = peso - 1;
			}

			// The first check digit weights digits 1–9 from 10 down to 2, and an r of 10 or 11
			// maps to 0. For 111444777 the sum is 162, 162 % 11 = 8 and r = 3, so the tenth digit
			// must be 3.
			int r = 11 - (sm % 11);

			char dig10, dig11;
			if ((r == 10) || (r == 11)) {
				dig10 = '0';
			} else {
				dig10 = (char) (r + 48); // converte no respectivo caractere numerico
			}

			sm = 0;
			peso = 11;
			// The second check digit weights digits 1–10 from 11 down to 2, including the tenth
			// digit as typed. For 1114447773 the sum is 204, the remainder is 6 and r = 5, so
			// 11144477735 passes.
			for (int i = 0; i < 10; i++) {
				int num = CPF.charAt(i) - 48;
				sm = sm + (num * peso);
				peso = peso - 1;
			}

			r = 11 - (sm % 11);

			if ((r == 10) || (r == 11)) {
				dig11 = '0';
			} else {
				dig11 = (char) (r + 48);
			}

			// Both computed check digits must match the typed tenth and eleventh characters.
			if ((dig10 == CPF.charAt(9)) && (dig11 == CPF.charAt(10))) {
				valid = true;
			}

		} catch (InputMismatchException erro) {
			valid = false;
		}

		return (valid);
	}
	
	private boolean validateDDD(String ddd, boolean required) {
		Pattern regExp = Pattern.compile("^\\d{2}$");
		// Required means exactly two digits; optional also accepts empty text. Since && binds
		// tighter than ||, the optional branch reads as empty, or non-empty and matching.
		return  required ? regExp.matcher(ddd).find()
				: ddd.length() == 0 || ddd.length() > 0 && regExp.matcher(ddd).find();
	}
	
	private boolean validatePhone(String fone, boolean required) {
		// Accepts eight or nine digits, with the same required/optional rule as validateDDD.
		Pattern regExp = Pattern.compile("^\\d{8,9}$");
		return required ? regExp.matcher(fone).find()
				: fone.length() == 0 || fone.length() > 0 && regExp.matcher(fone).find();
	}
	
	private boolean validateRG(String rg) {
		// Accepts any five to nine characters, letters and punctuation included; only the length
		// is checked.
		Pattern regExp = Pattern.compile("^.{5,9}$");
		return regExp.matcher(rg).find();
	}

}
