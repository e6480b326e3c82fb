/*
 * Checks MainActivity's map-type button and main popup menu. The button changes its icon on every
 * tap, even before the map is ready, and once the map exists each tap switches between hybrid and
 * normal. The menu always offers to forget the stored user and password, and adds a launch entry
 * only when the TMTECLADO package has a launcher activity.
 */
package br.com.mibevan.tmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTipoMapaTest
{
    /**
     * The package whose presence decides whether the menu offers the launch entry.
     */
    private static final String TMTECLADO = "br.com.mibevan.tmtecladomobile";

    private static MainActivity iniciarMain()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void botaoAlternaMapaNormalEHibrido()
    {
        // Using create() without setup leaves the map not yet ready, so the first taps reach the
        // button before any map exists.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        View botao = main.findViewById(R.id.imageButtonTipoMapa);
        // The icon shows the type the next tap switches to: a normal map shows the hybrid icon.
        assertEquals(R.drawable.mapa_hibrido_32x32, Apoio.imagem(main, R.id.imageButtonTipoMapa));

        // Toques antes de o mapa ficar pronto.
        botao.performClick();
        assertEquals(R.drawable.mapa_vetorial_32x32, Apoio.imagem(main, R.id.imageButtonTipoMapa));
        // Two taps before the map bring the button back to its starting state, so the first tap
        // after the map is ready must give hybrid.
        botao.performClick();
        GoogleMap mapa = Apoio.mapa(main);

        botao.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapa.getMapType());
        assertEquals(R.drawable.mapa_vetorial_32x32, Apoio.imagem(main, R.id.imageButtonTipoMapa));

        botao.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapa.getMapType());
        assertEquals(R.drawable.mapa_hibrido_32x32, Apoio.imagem(main, R.id.imageButtonTipoMapa));
    }

    /** Abre o menu principal e devolve a lista dos seus itens. */
    private static ListView abrirMenu(MainActivity main)
    {
        main.findViewById(R.id.imageButtonMenuPrincipal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's content view wraps the list; descending through first children finds the
        // ListView, and a child that is neither a group nor a list throws ClassCastException.
        View vista = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(vista instanceof ListView))
            vista = ((ViewGroup) vista).getChildAt(0);
        return (ListView) vista;
    }

    private static CharSequence titulo(ListView lista, int posicao)
    {
        return ((MenuItem) lista.getAdapter().getItem(posicao)).getTitle();
    }

    @Test
    public void menuEsqueceSessaoELancaTMTecladoSoSeInstalado()
    {
        MainActivity main = iniciarMain();
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(main);
        preferencias.edit().putString("usuario", "joaquim").putString("senha", "senha123").commit();

        ListView lista = abrirMenu(main);
        // Without the TMTeclado package the menu has only the forget entry.
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("Esquecer usuário/senha", titulo(lista, 0).toString());
        // No view is needed for the click; position 0 selects the forget entry.
        lista.performItemClick(null, 0, 0);
        assertFalse(preferencias.contains("usuario"));
        assertFalse(preferencias.contains("senha"));
        assertEquals("Usuário/senha esquecidos!", ShadowToast.getTextOfLatestToast());

        ShadowPackageManager gerenciador = shadowOf(main.getPackageManager());
        PackageInfo pacote = new PackageInfo();
        pacote.packageName = TMTECLADO;
        gerenciador.installPackage(pacote);
        ComponentName atividade = new ComponentName(TMTECLADO, TMTECLADO + ".MainActivity");
        gerenciador.addActivityIfNotPresent(atividade);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_MAIN);
        filtro.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity is registered with a MAIN and LAUNCHER filter, the shape a package launch
        // intent resolves to.
        gerenciador.addIntentFilterForActivity(atividade, filtro);

        lista = abrirMenu(main);
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("Lançar TMTeclado", titulo(lista, 1).toString());
        lista.performItemClick(null, 1, 1);
        Intent lancado;
        // Started activities are drained until the TMTeclado one appears; if it never does,
        // lancado becomes null and getComponent throws, failing the test.
        do
            lancado = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!atividade.equals(lancado.getComponent()));
    }
}
