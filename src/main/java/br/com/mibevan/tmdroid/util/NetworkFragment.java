/*
 * Runs one remote POST transaction at a time on an AsyncTask and reports progress codes, the
 * response text or the failure to the hosting Activity through DownloadCallback. getInstance
 * reuses the fragment registered under TAG or registers a new one carrying the target URL.
 * onCreate reads that URL and retains the instance, so the running task survives Activity
 * recreation while onDetach and onAttach swap only the callback. startDownload cancels any earlier
 * task before starting the next, and every task callback checks for a null callback, so results
 * that arrive while detached are dropped.
 */
package br.com.mibevan.tmdroid.util;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * NetworkFragment
 * Fragment sem interface, retido entre recriacoes da Activity, que executa as transacoes
 * remotas em background e informa o resultado pelo DownloadCallback.
 **/

public class NetworkFragment extends Fragment
{
    public static final String TAG = "NetworkFragment";

    private static final String URL_KEY = "UrlKey";

    private DownloadCallback _callback;
    private DownloadTask _downloadTask;
    private String _stringUrl;

    /**
     * Devolve o fragment ja registrado no FragmentManager ou registra um novo para <url>/<path>.
     * A propriedade de sistema tmdroid.url, quando definida, substitui a url.
     **/
    public static NetworkFragment getInstance(FragmentManager fragmentManager, String url, String path)
    {
        // Looking up by TAG first means a later call, including one after recreation, returns the
        // retained fragment and ignores the url and path it was given.
        NetworkFragment networkFragment = (NetworkFragment) fragmentManager.findFragmentByTag(TAG);

        if (networkFragment == null)
        {
            networkFragment = new NetworkFragment();

            Bundle args = new Bundle();
            // If the tmdroid.url system property is set, it replaces url; with url "A" and path
            // "b" the stored value is "A/b", or "X/b" when the property is "X".
            args.putString(URL_KEY, System.getProperty("tmdroid.url", url) + "/" + path);
            networkFragment.setArguments(args);

            // commit only schedules the transaction, so onCreate, which reads the URL, runs later;
            // startDownload needs onCreate to have run first.
            fragmentManager.beginTransaction().add(networkFragment, TAG).commit();
        }

        return networkFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retaining keeps _downloadTask and _stringUrl across configuration changes; only
        // _callback is replaced.
        setRetainInstance(true);
        _stringUrl = getArguments().getString(URL_KEY);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host context must implement DownloadCallback, or this cast throws
        // ClassCastException.
        _callback = (DownloadCallback) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // With the callback cleared, a progress or result that fires while no Activity is attached
        // is skipped instead of reaching a destroyed one.
        _callback = null;
    }

    @Override
    public void onDestroy()
    {
        // A cancelled AsyncTask does not run onPostExecute, so no result reaches a callback after
        // the fragment is destroyed.
        cancelDownload();

        super.onDestroy();
    }

    /**
     * Inicia a transacao em background, cancelando a anterior.
     **/
    public void startDownload(String transacao, String parametros, String usuario, String senha)
    {
        // Cancelling first keeps an earlier transaction's result from reaching the callback once a
        // newer one has started.
        cancelDownload();

        _downloadTask = new DownloadTask(transacao, parametros);
        // The argument order fixes the indexes used in doInBackground: params[0] is the URL,
        // params[1] the user and params[2] the password.
        _downloadTask.execute(_stringUrl, usuario, senha);
    }

    public void cancelDownload()
    {
        if (_downloadTask != null)
        {
            // cancel(true) also interrupts the worker thread if it is already running.
            _downloadTask.cancel(true);
            _downloadTask = null;
        }
    }

    /**
     * Envia a transacao por POST e devolve o XML da resposta, ou a Exception da falha.
     **/
    private class DownloadTask extends AsyncTask<String, Integer, Object>
    {
        private final String _stringTransacao;
        private final String _stringParametros;

        DownloadTask(String transacao, String parametros)
        {
            _stringTransacao = transacao;
            _stringParametros = parametros;
        }

        @Override
        protected void onPreExecute()
        {
            // With no callback attached, the network check is skipped and the request goes ahead.
            if (_callback != null)
            {
                NetworkInfo networkInfo = _callback.getActiveNetworkInfo();

                // Sem rede ativa nada e enviado.
                if ((networkInfo == null) || !networkInfo.isConnected())
                {
                    // Because onPostExecute is not called for a cancelled task, the error and
                    // finishDownloading are reported here directly.
                    cancel(true);

                    _callback.updateFromDownload(_stringTransacao, _stringParametros, new IOException("Sem conexão com a rede"));
                    _callback.finishDownloading();
                }
            }
        }

        @Override
        protected Object doInBackground(String... params)
        {
            HttpURLConnection connection = null;

            try
            {
                // Transaction, user and password are form-encoded, but _stringParametros is
                // appended as given, so callers must pass it already encoded. For example,
                // password "a b" becomes "senha=a+b", and a null parametros adds nothing. A null
                // user or password makes encode throw, and the catch below turns that into the
                // result.
                String corpo = "transacao=" + URLEncoder.encode(_stringTransacao, "UTF-8") +
                        "&usuario=" + URLEncoder.encode(params[1], "UTF-8") +
                        "&senha=" + URLEncoder.encode(params[2], "UTF-8") +
                        ((_stringParametros != null) ? "&" + _stringParametros : "");

                Log.d("APP_LOG_NETWORK_FRAGMENT", "Transacao " + _stringTransacao + " em " + params[0]);

                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                // Connecting and reading each allow 10 seconds; a timeout throws and becomes the
                // returned exception.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(corpo.getBytes("UTF-8"));
                outputStream.close();

                // CONECTADO is published only after the request body has been written, not when
                // the socket opens.
                publishProgress(DownloadCallback.CONECTADO);

                // A recusa do servidor traz o motivo no corpo da resposta de erro.
                int responseCode = connection.getResponseCode();
                // Any status other than 200, including other 2xx codes, fails with the server's
                // error body in the message. A 401 whose body reads "Usuário ou senha inválidos"
                // gives "HTTP 401: Usuário ou senha inválidos".
                if (responseCode != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + responseCode + ": " + ler(connection.getErrorStream()));

                InputStream inputStream = connection.getInputStream();
                publishProgress(DownloadCallback.INPUT_STREAM_OBTIDO);

                publishProgress(DownloadCallback.LENDO_INPUT_STREAM);
                // The body is always decoded as UTF-8, whatever charset the response declares.
                String xml = ler(inputStream);
                publishProgress(DownloadCallback.LEITURA_CONCLUIDA);

                return xml;
            }
            catch (Exception e)
            {
                // Any failure is returned as the result object instead of being thrown, and
                // onPostExecute chooses the callback overload from its type.
                publishProgress(DownloadCallback.ERRO);

                return e;
            }
            finally
            {
                // Disconnecting in finally releases the connection on success and on failure
                // alike.
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // Only the phase code is passed on; the percentage is always 0.
            if (_callback != null)
                _callback.onProgressUpdate(values[0], 0);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            if (_callback != null)
            {
                if (result instanceof Exception)
                    _callback.updateFromDownload(_stringTransacao, _stringParametros, (Exception) result);
                else
                    _callback.updateFromDownload(_stringTransacao, _stringParametros, (String) result);

                // finishDownloading follows the result on both branches, so the host always sees
                // the result before the end signal.
                _callback.finishDownloading();
            }
        }
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, closes it and decodes the bytes as UTF-8; a
     * null stream, which getErrorStream can return, yields "".
     */
    private static String ler(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();

        if (inputStream != null)
        {
            byte[] buffer = new byte[4096];

            for (int lidos; (lidos = inputStream.read(buffer)) != -1; )
                saida.write(buffer, 0, lidos);

            inputStream.close();
        }

        return saida.toString("UTF-8");
    }
}
