/*
 * Tests MainActivity end to end against the stub tracking server that Apoio starts before each
 * test and stops after it, along with every activity built through Apoio.iniciarMain. A test logs
 * in through Apoio.entrar and waits with Apoio.esperar until the map shows a titled marker. It
 * then checks the spinner, the marker, the info window, the camera, the saved preferences or the
 * log lines. The server reads a temporary copy of the data, so a test may rewrite it to change
 * what the next request returns.
 */
package br.com.mibevan.tmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Before
    public void iniciar() throws Exception
    {
        // A fresh server and data copy for each test keeps one test's edits out of the others.
        Apoio.iniciarServidor();
    }

    @After
    public void encerrar()
    {
        // Destroying leftover activities stops their pending transactions and timed refreshes from
        // reaching the next test's server.
        Apoio.encerrar();
    }

    /** Titulo do marcador, ou null sem marcador. */
    private static String titulo(GoogleMap mapa)
    {
        // Only the first marker is read; the tests expect at most one on the map.
        return mapa.getMarkers().isEmpty() ? null : mapa.getMarkers().get(0).getTitle();
    }

    @Test
    public void entrarCarregaRelacaoEPosicao() throws Exception
    {
        MainActivity main = Apoio.iniciarMain().get();
        GoogleMap mapa = Apoio.mapa(main);
        Apoio.entrar(main, "joaquim", "senha123", true);
        // A successful login also starts BackgroundService and locks the screen orientation.
        assertEquals(BackgroundService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, main.getRequestedOrientation());
        // A titled marker is the sign that the position answer has been processed.
        Apoio.esperar(() -> titulo(mapa) != null);

        Spinner spinner = main.findViewById(R.id.spinnerVeiculo);
        // The list holds two vehicles, and the first one is the one shown after login.
        assertEquals(2, spinner.getCount());
        assertEquals("Uno DEF-5678", spinner.getItemAtPosition(1));

        Marker marker = mapa.getMarkers().get(0);
        assertEquals(1, mapa.getMarkers().size());
        assertEquals(-23.561414, marker.getPosition().latitude, 0);
        assertEquals(-46.655881, marker.getPosition().longitude, 0);
        assertEquals("Gol ABC-1234", marker.getTitle());
        assertEquals(R.drawable.pos_3_automovel_ligada, marker.getIcon().getResourceId());
        TextView info = (TextView) mapa.getInfoWindowAdapter().getInfoContents(marker);
        // The info window puts a blank line between the title and the address line.
        assertEquals("Gol ABC-1234\n\nAv. Paulista, 1578 - São Paulo/SP - 42 km/h", info.getText().toString());
        assertEquals(18, mapa.getCameraPosition().zoom, 0);
        assertEquals(-23.561414, mapa.getCameraPosition().target.latitude, 0);

        // Selecting index 1 must bring a new position, this time for the second vehicle.
        spinner.setSelection(1);
        Apoio.esperar(() -> "Uno DEF-5678".equals(titulo(mapa)));
        marker = mapa.getMarkers().get(0);
        assertEquals(-22.951916, marker.getPosition().latitude, 0);
        assertEquals(R.drawable.pos_5_automovel_desligada, marker.getIcon().getResourceId());
        // After a successful transaction the connection icon shows the connected image.
        Apoio.esperar(() -> Apoio.imagem(main, R.id.imageViewEstadoConexao) == R.drawable.conectado);
    }

    @Test
    public void atualizaACada10Segundos() throws Exception
    {
        MainActivity main = Apoio.iniciarMain().get();
        GoogleMap mapa = Apoio.mapa(main);
        Apoio.entrar(main, "joaquim", "senha123", true);
        Apoio.esperar(() -> titulo(mapa) != null);

        // Only the stored data changes here, so the new latitude and address can come only from a
        // new request.
        Files.writeString(Apoio.dados, Files.readString(Apoio.dados)
                .replace("latitude=-23.561414", "latitude=-23.563000")
                .replace("1578 - São Paulo/SP - 42", "1700 - São Paulo/SP - 35"));
        // Advancing the clock 10 seconds fires the timed refresh, and esperar then lets the
        // network thread deliver its answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Exact double comparison works because "-23.563000" parses to the same double as the
        // literal -23.563.
        Apoio.esperar(() -> mapa.getMarkers().get(0).getPosition().latitude == -23.563);
        assertEquals("<br />Av. Paulista, 1700 - São Paulo/SP - 35 km/h", mapa.getMarkers().get(0).getSnippet());
    }

    @Test
    public void falhasMostramErro() throws Exception
    {
        MainActivity main = Apoio.iniciarMain().get();
        Apoio.entrar(main, "joaquim", "senhaerrada", true);
        Apoio.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text is the message NetworkFragment builds from the 401 status and the
        // server's error body.
        assertEquals("HTTP 401: Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.erro, Apoio.imagem(main, R.id.imageViewEstadoConexao));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // No "Recarregando" log after 10 more seconds shows that a failed login schedules no
        // refresh.
        assertEquals(0, Apoio.logs("Recarregando"));

        // Calling updateFromDownload directly with a one-space body checks that an unusable
        // response is reported as "Erro de conexão".
        main.updateFromDownload("relacaoMonitorado", null, " ");
        assertEquals("Erro de conexão", ShadowToast.getTextOfLatestToast());

        main = Apoio.iniciarMain().get();
        // With no active network, NetworkFragment's pre-check fails during execute, so the toast
        // is already there without waiting.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Apoio.entrar(main, "joaquim", "senha123", true);
        assertEquals("Sem conexão com a rede", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.erro, Apoio.imagem(main, R.id.imageViewEstadoConexao));
    }

    @Test
    public void sessaoSalvaSoComLembrar() throws Exception
    {
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Apoio.iniciarMain();
        GoogleMap mapa = Apoio.mapa(controller.get());
        Apoio.entrar(controller.get(), "joaquim", "senha123", false);
        Apoio.esperar(() -> titulo(mapa) != null);
        // The session must stay unsaved through a recreation as well as the final destroy when
        // remember is off.
        controller.recreate();
        controller.pause().stop().destroy();
        assertFalse(preferencias.contains("usuario"));

        controller = Apoio.iniciarMain();
        GoogleMap mapa2 = Apoio.mapa(controller.get());
        Apoio.entrar(controller.get(), "joaquim", "senha123", true);
        Apoio.esperar(() -> titulo(mapa2) != null);
        ((Spinner) controller.get().findViewById(R.id.spinnerVeiculo)).setSelection(1);
        Apoio.esperar(() -> "Uno DEF-5678".equals(titulo(mapa2)));
        controller.pause().stop().destroy();
        // With remember on, destroying the activity stores the user, password, selected vehicle
        // index, zoom and map type.
        assertEquals("joaquim", preferencias.getString("usuario", null));
        assertEquals("senha123", preferencias.getString("senha", null));
        assertEquals(1, preferencias.getInt("monitorado_selecionado", -1));
        assertEquals(18, preferencias.getInt("zoom_selecionado", -1));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, preferencias.getInt("map_type_selecionado", -1));

        MainActivity main = Apoio.iniciarMain().get();
        GoogleMap mapa3 = Apoio.mapa(main);
        // With stored credentials, a new MainActivity asks for no login and restores the vehicle
        // at index 1.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        Apoio.esperar(() -> titulo(mapa3) != null);
        assertEquals("Uno DEF-5678", titulo(mapa3));
        assertEquals(1, ((Spinner) main.findViewById(R.id.spinnerVeiculo)).getSelectedItemPosition());
    }

    @Test
    public void recriacaoReconstroiSpinnerSemNovoPedido() throws Exception
    {
        ActivityController<MainActivity> controller = Apoio.iniciarMain();
        GoogleMap mapa = Apoio.mapa(controller.get());
        Apoio.entrar(controller.get(), "joaquim", "senha123", true);
        Apoio.esperar(() -> titulo(mapa) != null);

        controller.recreate();
        MainActivity main = controller.get();
        GoogleMap novoMapa = Apoio.mapa(main);
        Apoio.esperar(() -> titulo(novoMapa) != null);

        assertEquals(2, ((Spinner) main.findViewById(R.id.spinnerVeiculo)).getCount());
        // A single log for each selection step after a recreation shows the spinner was rebuilt
        // from kept data without a new list request.
        assertEquals(1, Apoio.logs("Selecionando a posicao do item da lista (1)"));
        assertEquals(1, Apoio.logs("Selecionando a posicao do item da lista (2)"));
    }
}
