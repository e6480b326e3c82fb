/*
 * Drives LoginActivity two ways. First it goes through field validation up to a successful result
 * carrying the user, the password and the remember flag. Then it presses back, which must cancel
 * the login and close the MainActivity that requested it.
 */
package br.com.mibevan.tmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    @Test
    public void validaCamposEDevolveUsuarioESenha()
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText usuario = login.findViewById(R.id.usuario);
        EditText senha = login.findViewById(R.id.senha);
        View entrar = login.findViewById(R.id.sign_in_button);

        // With both fields empty, only the user field's required-field error is asserted.
        entrar.performClick();
        assertEquals(login.getString(R.string.error_field_required), usuario.getError());
        usuario.setText("abcd");
        entrar.performClick();
        // "abcd" is rejected and "abcde" accepted, so a user needs at least five characters; the
        // password checks below show the same limit with "1234" and "12345".
        assertEquals(login.getString(R.string.error_invalid_usuario), usuario.getError());
        usuario.setText("abcde");
        entrar.performClick();
        // Once the user is valid the error moves to the password field, and the activity stays
        // open while any field is invalid.
        assertNull(usuario.getError());
        assertEquals(login.getString(R.string.error_invalid_senha), senha.getError());
        assertFalse(login.isFinishing());
        senha.setText("1234");
        entrar.performClick();
        assertEquals(login.getString(R.string.error_invalid_senha), senha.getError());
        assertFalse(login.isFinishing());

        senha.setText("12345");
        ((CheckBox) login.findViewById(R.id.checkBoxLembrarUsuarioSenha)).setChecked(true);
        entrar.performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent resultado = shadowOf(login).getResultIntent();
        // The extras are read with getCharSequenceExtra, so the result stores the field texts as
        // CharSequence.
        assertEquals("abcde", resultado.getCharSequenceExtra("usuario").toString());
        assertEquals("12345", resultado.getCharSequenceExtra("senha").toString());
        assertTrue(resultado.getBooleanExtra("lembrarUsuarioSenha", false));
    }

    @Test
    public void voltarCancelaEFechaMainActivity()
    {
        // MainActivity requests the login as soon as it starts; that pending request supplies the
        // intent LoginActivity is built with.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pedido = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, pedido).setup().get();

        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        // Feeding the RESULT_CANCELED back to MainActivity is what makes it finish.
        shadowOf(main).receiveResult(pedido, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(main.isFinishing());
    }
}
