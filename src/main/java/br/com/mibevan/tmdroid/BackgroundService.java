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
		// onStartCommand runs on the main thread, so it only logs and hands the intent on.
		Log.d("APP_LOG_BACKGROUD_SERV", "Servico comandado. Flags: " + flags + " - StartId: " + startId + " - Componente: " + intent.getComponent().getClass().getName());
		
		// super.onStartCommand queues the intent, and onHandleIntent receives it on the worker thread.
		super.onStartCommand(intent, flags, startId);
		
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
