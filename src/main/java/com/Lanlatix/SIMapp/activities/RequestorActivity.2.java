/*
 * Collects the requester's name, CPF, RG, address and up to two phone numbers, prefilled from the
 * "Save.*" keys in the shared "data" preferences. On finish, every field is checked with the
 * validators at the bottom and either marked with an error or cleared. Only when all checks pass
 * are the values written under "Request.*", and also under "Save.*" if the save box is ticked,
 * before EndRequestActivity starts. The first DDD and phone pair is required; the second may be
 * left empty, but any filled part of it must still be well formed.
 */
package com.lanlatix.simapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanlatix.simapp.R;
import com.lanlatix.simapp.views.CheckinLayout;

import java.util.InputMismatchException;
import java.util.regex.Pattern;

public class RequestorActivity extends DefaultActivity {
	/**
	 * Input views looked up once in onCreate and read again on each finish tap.
	 */
	EditText name, cpf, rg, address, ddd1, fone1, ddd2, fone2;
	private SharedPreferences data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CheckinLayout layout = new CheckinLayout(this, null, R.layout.activity_requestor);
		setContentView(layout);
		
        // Highlight main menu button
		enableMainMenuButtons(0);
		
		// Initialize application persisted SharedPreferences
		data = getSharedPreferences("data", 0);
		
		// Set app title bar
	    setTitle(getResources().getString(R.string.request) + " (" + data.getString("city_name", "") + ")");

		// Load the input fields with cached informations
		name = (EditText)findViewById(R.id.colab_name);
		cpf = (EditText)findViewById(R.id.colab_cpf);
		rg = (EditText)findViewById(R.id.colab_rg);
		address = (EditText)findViewById(R.id.colab_address);
		ddd1 = (EditText)findViewById(R.id.colab_ddd1);
		fone1 = (EditText)findViewById(R.id.colab_phone1);
		ddd2 = (EditText)findViewById(R.id.colab_ddd2);
		fone2 = (EditText)findViewById(R.id.colab_phone2);
		
		// Each field starts with the last saved value, or empty when nothing was ever saved.
		name.setText(data.getString("Save.colab_name", ""));
		cpf.setText(data.getString("Save.colab_cpf", ""));
		rg.setText(data.getString("Save.colab_rg", ""));
		address.setText(data.getString("Save.colab_address", ""));
		ddd1.setText(data.getString("Save.colab_ddd1", ""));
		fone1.setText(data.getString("Save.colab_phone1", ""));
		ddd2.setText(data.getString("Save.colab_ddd2", ""));
		fone2.setText(data.getString("Save.colab_phone2", ""));
		
		Button completeButton = (Button)findViewById(R.id.finish_request);
		completeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// All fields are checked even after a failure, so every error shows at once; valid
				// fields have stale errors cleared.
				boolean validationSucceed = true;
				
				// Validar campos
				if (RequestorActivity.this.name.getText().length() == 0) {
					RequestorActivity.this.name.setError(getResources().getString(R.string.required_error));
					validationSucceed = false;
				} else {
					RequestorActivity.this.name.setError(null);
				}
				
				// An empty CPF gets the required message; a filled one that fails validateCPF gets
				// the invalid message.
				if (RequestorActivity.this.cpf.getText().length() == 0) {
					RequestorActivity.this.cpf.setError(getResources().getString(R.string.required_error));
					validationSucceed = false;
				} else if (!validateCPF(RequestorActivity.this.cpf.getText().toString())) {
					RequestorActivity.this.cpf.setError(getResources().getString(R.string.invalid_cpf_error));
					validationSucceed = false;
				} else {
					RequestorActivity.this.cpf.setError(null);
				}
				
				// RG is checked only for length, see validateRG.
				if (RequestorActivity.this.rg.getText().length() == 0) {
					RequestorActivity.this.rg.setError(getResources().getString(R.string.required_error));
					validationSucceed = false;
				} else if (!validateRG(RequestorActivity.this.rg.getText().toString())) {
					RequestorActivity.this.rg.setError(getResources().getString(R.string.invalid_rg_error));
					validationSucceed = false;
				} else {
					RequestorActivity.this.rg.setError(null);
				}
				
				if (RequestorActivity.this.address.getText().length() == 0) {
					RequestorActivity.this.address.setError(getResources().getString(R.string.required_error));
					validationSucceed = false;
				} else {
					RequestorActivity.this.address.setError(null);
				}
				
				// The first DDD is required; a wrong format also shows the required message, not
				// an invalid one.
				if (!validateDDD(RequestorActivity.this.ddd1.getText().toString(), true)) {
					RequestorActivity.this.ddd1.setError(getResources().getString(R.string.required_error));
					validationSucceed = false;
				} else {
					RequestorActivity.this.ddd1.setError(null);
				}
				
				if (RequestorActivity.this.fone1.getText().length() == 0) {
					RequestorActivity.this.fone1.setError(getResources().getString(R.string.required_error));
					validationSucceed = false;
				} else if (!validatePhone(RequestorActivity.this.fone1.getText().toString(), true)) {
					RequestorActivity.this.fone1.setError(getResources().getString(R.string.invalid_phone_error));
					validationSucceed = false;
				} else {
					RequestorActivity.this.fone1.setError(null);
				}
				
				// The second DDD and phone are optional and each is validated on its own, so a
				// phone without a DDD passes.
				if (!validateDDD(RequestorActivity.this.ddd2.getText().toString(), false)) {
					RequestorActivity.this.ddd2.setError(getResources().getString(R.string.invalid_phone_error));
					validationSucceed = false;
				} else {
					RequestorActivity.this.ddd2.setError(null);
				}
				
				if (!validatePhone(RequestorActivity.this.fone2.getText().toString(), false)) {
					RequestorActivity.this.fone2.setError(getResources().getString(R.string.invalid_phone_error));
					validationSucceed = false;
				} else {
					RequestorActivity.this.fone2.setError(null);
				}
				
				// Tentar iniciar a próxima activity
				if (validationSucceed) {
					// Caching
					SharedPreferences.Editor editor = data.edit();
					// The checkbox only controls the Save.* copy used to prefill this screen next
					// time; the Request.* values below are written either way.
					CheckBox chkSave = (CheckBox) findViewById(R.id.colab_save);
					if (chkSave.isChecked()) {
						editor.putString("Save.colab_name", RequestorActivity.this.name.getText().toString());
						editor.putString("Save.colab_cpf", RequestorActivity.this.cpf.getText().toString());
						editor.putString("Save.colab_rg", RequestorActivity.this.rg.getText().toString());
						editor.putString("Save.colab_address", RequestorActivity.this.address.getText().toString());
						editor.putString("Save.colab_ddd1", RequestorActivity.this.ddd1.getText().toString());
						editor.putString("Save.colab_phone1", RequestorActivity.this.fone1.getText().toString());
						editor.putString("Save.colab_ddd2", RequestorActivity.this.ddd2.getText().toString());
						editor.putString("Save.colab_phone2", RequestorActivity.this.fone2.getText().toString());
					}

					editor.putString("Request.colab_name", RequestorActivity.this.name.getText().toString());
					editor.putString("Request.colab_cpf", RequestorActivity.this.cpf.getText().toString());
					editor.putString("Request.colab_rg", RequestorActivity.this.rg.getText().toString());
					editor.putString("Request.colab_address", RequestorActivity.this.address.getText().toString());
					editor.putString("Request.colab_ddd1", RequestorActivity.this.ddd1.getText().toString());
					editor.putString("Request.colab_phone1", RequestorActivity.this.fone1.getText().toString());
					editor.putString("Request.colab_ddd2", RequestorActivity.this.ddd2.getText().toString());
					editor.putString("Request.colab_phone2", RequestorActivity.this.fone2.getText().toString());
					// One commit stores both sets synchronously before the next screen opens.
					editor.commit();
					
					// Trocar de layout
					Intent intent = new Intent(RequestorActivity.this, EndRequestActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
				}
			}
		});
    }
    
    /**
     * Checks a CPF as eleven ASCII digits whose last two are mod-11 check digits of the ones
     * before.
     */
    public boolean validateCPF(String CPF)
    {
    	// Rejects anything that isn't exactly 11 digits, and the ten strings of one repeated
    	// digit, which would otherwise pass: for any repeated digit d the math below yields d for
    	// both check digits.
    	if (CPF.equals("00000000000") ||
    		CPF.equals("11111111111") ||
    		CPF.equals("22222222222") || CPF.equals("33333333333") ||
    		CPF.equals("44444444444") || CPF.equals("55555555555") ||
    		CPF.equals("66666666666") || CPF.equals("77777777777") ||
    		CPF.equals("88888888888") || CPF.equals("99999999999") ||
    		(!Pattern.compile("^\\d{11}$").matcher(CPF).find()))
    		return false;
	            
    	char dig10, dig11;
	    int sm, i, r, num, peso;
	      
	    try {
    	    // Calculo do 1o. Digito Verificador
    	    sm = 0;
    	    // First check digit: the first nine digits are weighted 10 down to 2. For 111444777
    	    // the sum is 162, 162 % 11 = 8 and r = 3, so the tenth digit must be '3'.
    	    peso = 10;
    	    for (i=0; i<9; i++) {              
    	      // converte o i-esimo caractere do CPF em um numero:
    	      // por exemplo, transforma o caractere '0' no inteiro 0         
    	      // (48 eh a posicao de '0' na tabela ASCII)         
    	      num = (int)(CPF.charAt(i) - 48); 
    	      sm += (num * peso);
    	      peso -= 1;
    	    }
    	    r = 11 - (sm % 11);
    	    // A remainder of 0 or 1 makes r 11 or 10, which both map to digit '0'.
    	    if ((r == 10) || (r == 11))
    	         dig10 = '0';
    	    else dig10 = (char)(r + 48); // converte no respectivo caractere numerico

    	    // Calculo do 2o. Digito Verificador
    	    sm = 0;
    	    // Second check digit: the first ten digits are weighted 11 down to 2. For 1114447773
    	    // the sum is 204, 204 % 11 = 6 and r = 5, so 11144477735 is accepted.
    	    peso = 11;
    	    for(i=0; i<10; i++) {
    	      num = (int)(CPF.charAt(i) - 48);
    	      sm += (num * peso);
    	      peso -= 1;
    	    }
    	    r = 11 - (sm % 11);
    	    if ((r == 10) || (r == 11))
    	         dig11 = '0';
    	    else dig11 = (char)(r + 48);

    	    // Verifica se os digitos calculados conferem com os digitos informados.
    	    if ((dig10 == CPF.charAt(9)) && (dig11 == CPF.charAt(10)))
    	         return true;
    	    else return false;
	    } catch (InputMismatchException erro) {
	        return false;
	    }
    }
    
    /**
     * When required, exactly two digits are needed; otherwise an empty string also passes.
     */
    private boolean validateDDD(String ddd, boolean required) {
    	if (required) return Pattern.compile("^\\d{2}$").matcher(ddd).find();
    	else return ddd.length() == 0 || ddd.length() > 0 && Pattern.compile("^\\d{2}$").matcher(ddd).find();
    }
    
    /**
     * Phone numbers are 8 or 9 digits, with the same empty-string rule as validateDDD when not
     * required.
     */
    private boolean validatePhone(String fone, boolean required) {
    	if (required) return Pattern.compile("^\\d{8,9}$").matcher(fone).find();
    	else return fone.length() == 0 || fone.length() > 0 && Pattern.compile("^\\d{8,9}$").matcher(fone).find();
    }
    
    private boolean validateRG(String rg) {
    	// Any 5 to 9 characters, not only digits, so letters or punctuation in an RG are accepted.
    	return Pattern.compile("^.{5,9}$").matcher(rg).find();
    }
}
