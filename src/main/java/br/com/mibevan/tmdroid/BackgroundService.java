package br.com.mibevan.tmdroid;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class BackgroundService extends IntentService {

	public BackgroundService() {
		super("BackgroundService");
		
		Log.d("APP_LOG_BACKGROUD_SERV", "Servico sendo criado");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// onStartCommand runs on the main thread, so this five-second sleep blocks it before
			// the intent is returned for redelivery.
			Log.d("APP_LOG_BACKGROUD_SERV", "Servico comandado. Flags: " + flags + " - StartId: " + startId + " - Componente: " + intent.getComponent().getClass().getName());
			
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
		// super.onStartCommand is never called here, so the intent is not queued and
		// onHandleIntent never receives it.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Log.d("APP_LOG_BACKGROUD_SERV", "Servico executando");
			
	        Thread.sleep(5000);
	    } catch (InterruptedException e) {
	        Thread.currentThread().interrupt();
	    }
		
	}
}
