package br.com.mibevan.tmdroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import rastreamento.ServidorRastreamento;

/** Apoio aos testes: servidor substituto, login entregue como no Android e espera das transacoes. */
class Apoio
{
    static HttpServer servidor;
    static Path dados;
    static List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    /** Servidor substituto sobre uma copia dos dados, apontado pela propriedade tmdroid.url. */
    static void iniciarServidor() throws Exception
    {
        // Each test gets its own copy, so tests that edit the data, like the refresh test, leave
        // the stub file intact.
        dados = Files.createTempFile("rastreamento", ".properties");
        Files.copy(Paths.get("stubs/rastreamento.properties"), dados, StandardCopyOption.REPLACE_EXISTING);
        // The port really bound is read back from the server, so the url always matches it.
        servidor = ServidorRastreamento.iniciar(dados, 0);
        // Must be set before any MainActivity is built, since NetworkFragment reads it only when
        // first created.
        System.setProperty("tmdroid.url", "http://127.0.0.1:" + servidor.getAddress().getPort() + "/webmobile");
    }

    /** Encerra as MainActivity do teste, para que nenhuma transacao ou refresh chegue ao proximo, e o servidor. */
    static void encerrar()
    {
        // Controllers a test already destroyed itself are skipped, so none is destroyed twice.
        for (ActivityController<MainActivity> controller : controllers)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        controllers.clear();
        servidor.stop(0);
    }

    /** MainActivity iniciada, com o mapa pronto. */
    static ActivityController<MainActivity> iniciarMain()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work posted during setup before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        controllers.add(controller);
        return controller;
    }

    /** Preenche o LoginActivity pedido pela MainActivity e lhe devolve o resultado atraves de um Parcel. */
    static void entrar(MainActivity main, String usuario, String senha, boolean lembrar)
    {
        Intent pedido = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, pedido).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.senha)).setText(senha);
        ((CheckBox) login.findViewById(R.id.checkBoxLembrarUsuarioSenha)).setChecked(lembrar);
        login.findViewById(R.id.sign_in_button).performClick();

        // The result goes through a Parcel, so the MainActivity gets marshalled extras as it would
        // from another Activity, not the same objects.
        Parcel parcel = Parcel.obtain();
        shadowOf(login).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        shadowOf(main).receiveResult(pedido, shadowOf(login).getResultCode(), Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    /** Espera, processando o looper principal, ate que a condicao valha. */
    static void esperar(BooleanSupplier condicao) throws InterruptedException
    {
        // Gives up after 10 s. Each pass sleeps 5 ms for background threads, then runs what they
        // posted to the main looper.
        long limite = System.currentTimeMillis() + 10000;
        while (!condicao.getAsBoolean())
        {
            assertTrue("tempo esgotado", System.currentTimeMillis() < limite);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Quantas mensagens da MainActivity comecam pelo texto dado. */
    static long logs(String inicio)
    {
        return ShadowLog.getLogsForTag("APP_LOG_MAIN_ACTIVITY").stream().filter(l -> l.msg.startsWith(inicio)).count();
    }

    static GoogleMap mapa(MainActivity main)
    {
        // The array lets the lambda store the map. idle runs the getMapAsync callback, and the
        // result stays null if it has not run by then.
        GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return mapa[0];
    }

    static int imagem(MainActivity main, int id)
    {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
