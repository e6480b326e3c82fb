/*
 * Launches the app rather than checking it. Starting from the manifest's launch intent, it builds
 * each activity the previous one started until none is left. It then prints the class and view
 * tree of the last one. Setting tmdroid.url points the run at a chosen server; otherwise the
 * printed line says MainActivity's default is used.
 */
package br.com.mibevan.tmdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Inicio do app no Robolectric (fora dos testes): abre a atividade de entrada do manifesto como o
 * Android, segue cada atividade iniciada ate a tela da frente e a imprime.
 * mvn -B test -Dtest=IniciarApp -Dtmdroid.url=http://127.0.0.1:8080/webmobile
 **/
@RunWith(RobolectricTestRunner.class)
public class IniciarApp
{
    @Test
    public void iniciar() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Servidor (tmdroid.url): " + System.getProperty("tmdroid.url", "o do MainActivity"));

        Activity frente = null;
        // The loop ends when getNextStartedActivity returns null, so frente is the last activity
        // started in the chain.
        for (Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
             intent != null;
             intent = shadowOf(app).getNextStartedActivity())
        {
            frente = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Idling the main looper lets work the new activity posted run, so any activity it
            // starts that way is queued before the next lookup.
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Tela da frente: " + frente.getClass().getSimpleName());
        imprimir(frente.findViewById(android.R.id.content), "  ");
    }

    private static void imprimir(View vista, String recuo)
    {
        // Views with an id show its resource entry name; views without one show nothing extra.
        String id = vista.getId() == View.NO_ID ? "" : " " + vista.getResources().getResourceEntryName(vista.getId());
        // The EditText test must come second because an EditText is also a TextView. An EditText
        // holding "abc" with hint "Usuário" prints " [abc] dica: Usuário", another TextView prints
        // ": " and its text, and any other view prints nothing.
        String texto = !(vista instanceof TextView) ? "" : vista instanceof EditText
                ? " [" + ((EditText) vista).getText() + "] dica: " + ((EditText) vista).getHint()
                : ": " + ((TextView) vista).getText();
        System.out.println(recuo + vista.getClass().getSimpleName() + id + texto);

        // Each level of the tree is indented two spaces more than its parent.
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                imprimir(((ViewGroup) vista).getChildAt(i), recuo + "  ");
    }
}
