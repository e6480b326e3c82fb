/*
 * Collects a user name and password, checks that each is longer than four characters, and on
 * success hands both back to the calling activity with the remember flag as an OK result. The
 * sign-in button runs attemptLogin, which either marks the bad fields and focuses one or calls the
 * overridden finish that builds the result intent. Pressing back returns a cancelled result with
 * no data.
 */
package br.com.mibevan.tmdroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class LoginActivity extends FragmentActivity{

	private EditText _editTextUsuarioView;
	private EditText _editTextSenhaView;
	private CheckBox _checkBoxLembrarUsuarioSenha;
	private View mProgressView;
	private View mLoginFormView;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.login_activity);

		// Set up the login form.
		_editTextUsuarioView = findViewById(R.id.usuario);		
		_editTextSenhaView = findViewById(R.id.senha);
		_checkBoxLembrarUsuarioSenha = findViewById(R.id.checkBoxLembrarUsuarioSenha);

		Button mSignInButton = findViewById(R.id.sign_in_button);
		mSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
		
		mLoginFormView = findViewById(R.id.login_view_form);
	}
	
	private static final String[] DUMMY_CREDENTIALS = new String[] { "foo@example.com:hello", "bar@example.com:world" };
	private static final int REQUEST_READ_CONTACTS = 0;										

	private void attemptLogin() {
		// Reset errors.
		_editTextUsuarioView.setError(null);
		_editTextSenhaView.setError(null);

		// Store values at the time of the login attempt.
		String usuario = _editTextUsuarioView.getText().toString();
		String senha = _editTextSenhaView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid senha.
		if (!isSenhaValid(senha)) {
			_editTextSenhaView.setError(getString(R.string.error_invalid_senha));
			focusView = _editTextSenhaView;
			cancel = true;
		}

		// Check for a valid usuario.
		if (TextUtils.isEmpty(usuario)) {
			// The password is checked before the user name, so when both fail, focusView ends on
			// this field and the user name gets focus.
			_editTextUsuarioView.setError(getString(R.string.error_field_required));
			focusView = _editTextUsuarioView;
			cancel = true;
		} else if (!isUsuarioValid(usuario)) {
			_editTextUsuarioView.setError(getString(R.string.error_invalid_usuario));
			focusView = _editTextUsuarioView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// This goes through the overridden finish below, so passing validation always returns
			// RESULT_OK with the entered values.
			finish();
		}
	}

	private boolean isUsuarioValid(String usuario) {
		// Length must exceed four, so "abcd" fails and "abcde" passes, the same rule as for senha.
		return usuario.length() > 4;
	}

	private boolean isSenhaValid(String senha) {
		return senha.length() > 4;
	}	
	
	@Override
	public void finish() {
		Intent i = new Intent();
		// getText returns the field contents as a CharSequence, so the caller reads these two
		// extras as CharSequence values.
		i.putExtra("usuario", this._editTextUsuarioView.getText());
		i.putExtra("senha", this._editTextSenhaView.getText());
		i.putExtra("lembrarUsuarioSenha", this._checkBoxLembrarUsuarioSenha.isChecked());
		
		setResult(RESULT_OK, i);
		
		Log.d("APP_LOG_LOGIN_ACTIVITY", "Finalizando o LoginActivity. Usuario: " + 
				this._editTextUsuarioView.getText() +
				" Lembrar usuário/senha: " + this._checkBoxLembrarUsuarioSenha.isChecked());
		
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		Log.d("APP_LOG_LOGIN_ACTIVITY", "No onBackPressed");

		// This calls super.finish rather than the override, so the OK result with the form values
		// is not written over this cancellation.
		setResult(RESULT_CANCELED, null);

		super.finish();
	}
}
