package br.com.mibevan.tmdroid.util;

import android.net.NetworkInfo;

/**
 * DownloadCallback
 * Interface entre o NetworkFragment e a Activity que solicita as transacoes remotas.
 **/

public interface DownloadCallback
{
    /* Fases do download informadas em onProgressUpdate. */
    int ERRO = -1;
    /**
     * On success NetworkFragment publishes 0 to 3 in that order. ERRO may follow any of them when
     * the transaction fails.
     */
    int CONECTADO = 0;
    int INPUT_STREAM_OBTIDO = 1;
    int LENDO_INPUT_STREAM = 2;
    int LEITURA_CONCLUIDA = 3;

    /* Resposta (XML) da transacao. */
    void updateFromDownload(String transacao, String parametros, String xml);

    /* Falha da transacao. */
    void updateFromDownload(String transacao, String parametros, Exception result);

    NetworkInfo getActiveNetworkInfo();

    void onProgressUpdate(int progressCode, int percentComplete);

    void finishDownloading();
}
