/*
 * Lets the user view, edit, save and clear eight personal fields kept in the private "data"
 * preferences file under keys prefixed "Save.". onCreate loads each stored value into its EditText
 * and then wires two buttons. Clear removes all eight keys and empties the fields. Save runs every
 * field through the validate helpers, marks each failing field with an error, and writes all eight
 * values only when none fails. Both handlers use commit(), which writes synchronously before the
 * confirmation dialog appears.
 */
package com.lanlatix.simapp.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanlatix.simapp.R;
import com.lanlatix.simapp.utils.Dialog;
import com.lanlatix.simapp.views.CheckinLayout;

import java.util.InputMismatchException;
import java.util.regex.Pattern;

public class MyDataActivity extends DefaultActivity {
	/**
	 * Preferences file shared by the load, clear and save steps; it is opened in onCreate before
	 * either click handler can run.
	 */
	SharedPreferences data;
	/**
	 * The eight inputs are looked up once in onCreate and reused by both click handlers.
	 */
	EditText name, cpf, rg, address, ddd1, fone1, ddd2, fone2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CheckinLayout layout = new CheckinLayout(this, null, R.layout.activity_my_data);
		setContentView(layout);
		
		enableMainMenuButtons(0);
		
		//Shared Preferences
		data = getSharedPreferences("data", MODE_PRIVATE);
		
		name = (EditText) findViewById(R.id.colab_name);
		cpf = (EditText) findViewById(R.id.colab_cpf);
		rg = (EditText) findViewById(R.id.colab_rg);
		address = (EditText) findViewById(R.id.colab_address);
		ddd1 = (EditText) findViewById(R.id.colab_ddd1);
		fone1 = (EditText) findViewById(R.id.colab_phone1);
		ddd2 = (EditText) findViewById(R.id.colab_ddd2);
		fone2 = (EditText) findViewById(R.id.colab_phone2);
		
		// Each key is "Save." plus the field's id name, e.g. "Save.colab_name"; a missing key
		// yields "", so the first launch shows empty fields.
		name.setText(data.getString("Save."+"colab_name", ""));
		cpf.setText(data.getString("Save."+"colab_cpf", ""));
		rg.setText(data.getString("Save."+"colab_rg", ""));
		address.setText(data.getString("Save."+"colab_address", ""));
		ddd1.setText(data.getString("Save."+"colab_ddd1", ""));
		fone1.setText(data.getString("Save."+"colab_phone1", ""));
		ddd2.setText(data.getString("Save."+"colab_ddd2", ""));
		fone2.setText(data.getString("Save."+"colab_phone2", ""));
		
		Button clearData = (Button) findViewById(R.id.clear_data);
		clearData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All eight removals go through one editor and one commit, and the fields are
				// emptied afterwards so the screen matches what is stored.
				SharedPreferences.Editor editor = data.edit();
				
				editor.remove("Save."+"colab_name");
				editor.remove("Save."+"colab_cpf");
				editor.remove("Save."+"colab_rg");
				editor.remove("Save."+"colab_address");
				editor.remove("Save."+"colab_ddd1");
				editor.remove("Save."+"colab_phone1");
				editor.remove("Save."+"colab_ddd2");
				editor.remove("Save."+"colab_phone2");
				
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
				// Every field is checked even after one fails, so all errors show at once;
				// setError(null) clears a message left over from an earlier attempt.
				boolean validateSuccess = true;
				
				if(name.getText().length() == 0) {
					name.setError(getResources().getString(R.string.required_error));
					validateSuccess = false;
				} else {
					name.setError(null);
				}
				
				// An empty CPF gets the required message, while a non-empty CPF that fails
				// validateCPF gets the invalid message.
				if(cpf.getText().length() == 0) {
					cpf.setError(getResources().getString(R.string.required_error));
					validateSuccess = false;
				} else if(!validateCPF(cpf.getText().toString())) {
					cpf.setError(getResources().getString(R.string.invalid_cpf_error));
					validateSuccess = false;
				} else {
					cpf.setError(null);
				}
				
				if(rg.getText().length() == 0) {
					rg.setError(getResources().getString(R.string.required_error));
					validateSuccess = false;
				} else if(!validateRG(rg.getText().toString())) {
					rg.setError(getResources().getString(R.string.invalid_rg_error));
					validateSuccess = false;
				} else {
					rg.setError(null);
				}
				
				if(address.getText().length() == 0) {
					address.setError(getResources().getString(R.string.required_error));
					validateSuccess = false;
				} else {
					address.setError(null);
				}
				
				// The first DDD is required: it must be exactly two digits, and any failure, empty
				// or not, gets the required message.
				if(!validateDDD(ddd1.getText().toString(), true)) {
					ddd1.setError(getResources().getString(R.string.required_error));
					validateSuccess = false;
				} else {
					ddd1.setError(null);
				}
				
				// Emptiness is checked first, so validatePhone only sees non-empty text here and
				// its failure means a wrong format.
				if(fone1.getText().length() == 0) {
					fone1.setError(getResources().getString(R.string.required_error));
					validateSuccess = false;
				} else if(!validatePhone(fone1.getText().toString(), true)) {
					fone1.setError(getResources().getString(R.string.invalid_phone_error));
					validateSuccess = false;
				} else {
					fone1.setError(null);
				}
				
				// The second DDD and phone are optional: empty passes, and anything else must
				// match the same format as the first pair.
				if(!validateDDD(ddd2.getText().toString(), false)) {
					ddd2.setError(getResources().getString(R.string.invalid_phone_error));
					validateSuccess = false;
				} else {
					ddd2.setError(null);
				}
				
				if(!validatePhone(fone2.getText().toString(), false)) {
					fone2.setError(getResources().getString(R.string.invalid_phone_error));
					validateSuccess = false;
				} else {
					fone2.setError(null);
				}
				
				// This handler writes nothing unless all eight checks passed.
				if(validateSuccess) {
					SharedPreferences.Editor editor = data.edit();
					
					editor.putString("Save."+"colab_name", name.getText().toString());
					editor.putString("Save."+"colab_cpf", cpf.getText().toString());
					editor.putString("Save."+"colab_rg", rg.getText().toString());
					editor.putString("Save."+"colab_address", address.getText().toString());
					editor.putString("Save."+"colab_ddd1", ddd1.getText().toString());
					editor.putString("Save."+"colab_phone1", fone1.getText().toString());
					editor.putString("Save."+"colab_ddd2", ddd2.getText().toString());
					editor.putString("Save."+"colab_phone2", fone2.getText().toString());
					
					editor.commit();

					Dialog.alert(MyDataActivity.this, "Meus Dados", "Seus dados foram salvos com sucesso!");
				}
			}
		});

	}
	
	/**
	 * Accepts exactly 11 digits, not all the same digit, whose last two digits equal check digits
	 * computed modulo 11 from the preceding digits.
	 */
	public boolean validateCPF(String CPF) {		
		Pattern regExp = Pattern.compile("^\\d{11}$");
				
		// Repeated-digit strings are listed because they would pass the check-digit test, e.g. all
		// zeros gives sums of 0, r = 11 and check digits '0' and '0'.
		if (CPF.equals("00000000000") || CPF.equals("11111111111")
				|| CPF.equals("22222222222") || CPF.equals("33333333333")
				|| CPF.equals("44444444444") || CPF.equals("55555555555")
				|| CPF.equals("66666666666") || CPF.equals("77777777777")
				|| CPF.equals("88888888888") || CPF.equals("99999999999")
				|| regExp.matcher(CPF).find() == false)
			return false;
		
		char dig10, dig11;
		int sm, i, r, num, peso;
		
		try {
			sm = 0;
			peso = 10;
			// For the first check digit, the first nine digits are weighted 10 down to 2, and
			// charAt minus 48 turns an ASCII digit into its value. For 11144477735 the sum is 162,
			// 162 % 11 = 8 and r = 3, so the tenth digit must be '3'.
			for (i = 0; i < 9; i++) {
				num = (int) (CPF.charAt(i) - 48);
				sm = sm + (num * peso);
				peso = peso - 1;
			}
			
			r = 11 - (sm % 11);
			
			// r is 11 or 10 when the remainder is 0 or 1, and both cases map to digit '0'.
			if ((r == 10) || (r == 11))
				dig10 = '0';
			else
				dig10 = (char) (r + 48);

			// For the second check digit, the first ten digits, including the tenth, are weighted
			// 11 down to 2. For 11144477735 the sum is 204, 204 % 11 = 6 and r = 5, which matches
			// the last digit '5'.
			sm = 0;
			peso = 11;
			for (i = 0; i < 10; i++) {
				num = (int) (CPF.charAt(i) - 48);
				sm = sm + (num * peso);
				peso = peso - 1;
			}
			
			r = 11 - (sm % 11);
			
			if ((r == 10) || (r == 11))
				dig11 = '0';
			else
				dig11 = (char) (r + 48);

			if ((dig10 == CPF.charAt(9)) && (dig11 == CPF.charAt(10)))
				return true;
			else
				return false;
		} catch (InputMismatchException erro) {
			return false;
		}
	}
		 
	/**
	 * When required, the DDD must be exactly two digits; when optional, an empty string passes and
	 * anything else must be exactly two digits.
	 */
	private boolean validateDDD(String ddd, boolean required) {
		Pattern regExp = Pattern.compile("^\\d{2}$");
		
		return required ? regExp.matcher(ddd).find() : ddd.length() == 0 ? true : ddd.length() > 0 ? regExp.matcher(ddd).find() : false;
	}
	
	/**
	 * Same required/optional rule for phone numbers of 8 or 9 digits, e.g. "12345678" passes and
	 * "1234567" fails.
	 */
	private boolean validatePhone(String fone, boolean required) {
		Pattern regExp = Pattern.compile("^\\d{8,9}$");
		
		return required ? regExp.matcher(fone).find() : fone.length() == 0 ? true : fone.length() > 0 ? regExp.matcher(fone).find() : false;
	}
	
	/**
	 * Any 5 to 9 characters pass, not only digits, e.g. "12.345-6" with its 8 characters.
	 */
	private boolean validateRG(String rg) {
		Pattern regExp = Pattern.compile("^.{5,9}$");
		
		return regExp.matcher(rg).find();
	}
	
}
