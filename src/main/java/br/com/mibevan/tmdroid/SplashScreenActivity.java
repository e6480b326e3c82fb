package br.com.mibevan.tmdroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * SplashScreenActivity
 * Mostra a tela de carga, inicia a MainActivity e se encerra.
 **/

public class SplashScreenActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("APP_LOG_SPLASH_SCREEN_ACTIVITY", "Inicio");

        setContentView(R.layout.splash_sceen_activity);

        // Launches the main screen right away. finish removes the splash from the back stack, so
        // Back does not return to it.
        startActivity(new Intent(this, MainActivity.class));

        finish();
    }
}
