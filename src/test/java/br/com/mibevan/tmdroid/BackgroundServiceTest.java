/*
 * Starts BackgroundService under Robolectric and checks three things. onStartCommand must return
 * START_REDELIVER_INTENT in under a second, the service must then log that it is running, and it
 * must stop itself.
 */
package br.com.mibevan.tmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest
{
    @Test
    public void entregaOIntentAoOnHandleIntentSemBloquearAThreadPrincipal() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundService.class);
        BackgroundService servico = Robolectric.buildService(BackgroundService.class, intent).create().get();

        long inicio = System.currentTimeMillis();
        assertEquals(Service.START_REDELIVER_INTENT, servico.onStartCommand(intent, 0, 1));
        // The one-second bound shows that onStartCommand hands the intent off rather than doing
        // the work on the calling thread.
        assertTrue(System.currentTimeMillis() - inicio < 1000);

        // Both waits go through Apoio.esperar, which idles the main looper between checks and
        // fails after 10 seconds.
        Apoio.esperar(() -> ShadowLog.getLogsForTag("APP_LOG_BACKGROUD_SERV").stream().anyMatch(l -> l.msg.equals("Servico executando")));
        Apoio.esperar(() -> shadowOf(servico).isStoppedBySelf());
    }
}
