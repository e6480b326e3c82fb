/*
 * Shows the latest reported position of one chosen monitored item as a marker on a Google map and
 * refreshes it every ten seconds. onCreate asks for the map, and onMapReady either reuses
 * credentials from the default shared preferences or opens LoginActivity, whose result arrives in
 * onActivityResult. The relation transaction then fills two parallel lists that feed the spinner,
 * and each spinner choice or timer tick calls acessoRemoto for a position. Replies come back
 * through the DownloadCallback methods: updateFromDownload parses the XML and redraws the marker,
 * and finishDownloading frees the single request slot. Session values survive rotation through the
 * instance Bundle and survive restarts through the preferences.
 */
package br.com.mibevan.tmdroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.mibevan.tmdroid.bean.BeanMapaPosicao;
import br.com.mibevan.tmdroid.util.DownloadCallback;
import br.com.mibevan.tmdroid.util.HttpUtil;
import br.com.mibevan.tmdroid.util.NetworkFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as its own map-ready listener and as the download callback of the network fragment, so
 * every reply and progress event reaches this instance.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, DownloadCallback
{
    /**
     * Request code passed to startActivityForResult for LoginActivity, and checked again in
     * onActivityResult before the login extras are read.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Package of a separate app: the popup menu offers to launch it only when the package manager
     * finds it installed.
     */
    private static final String TMTECLADOMOBILE_PACKAGE = "br.com.mibevan.tmtecladomobile";

    /**
     * Transaction names sent through acessoRemoto and compared case-insensitively in
     * updateFromDownload to pick the parser for a reply.
     */
    private static final String TRANSACAO_REMOTA_RELACAO_MONITORADO = "relacaoMonitorado";
    private static final String TRANSACAO_REMOTA_ULTIMA_POSICAO_MONITORADO = "ultimaPosicaoMonitoradoComTelemetria";

    /* Objeto responsável pelo download em background. */
    private NetworkFragment _networkFragment;

    /* GoogleMap. */
    private GoogleMap _googleMap;

    /* Sinalizacoes diversas. */
    private boolean _booleanLoginRealizado = false;
    /**
     * Becomes true only after a relation reply has filled the lists. onMapReady uses it to rebuild
     * the spinner instead of fetching again, and session data is written only when it is set.
     */
    private boolean _booleanRelacaoCarregada = false;

    /* Relacao de monitorados. */
    private ArrayList _arrayListMonitoradoId = new ArrayList();
    /**
     * Parallel lists: the same index gives a monitored item's id, sent to the server, and its
     * display value, shown in the spinner and used as the marker title. _intMonitoradoSelecionado
     * indexes both.
     */
    private ArrayList _arrayListMonitoradoValor = new ArrayList();

    /* Ultimo monitorado selecionado. */
    private int _intMonitoradoSelecionado = -1;

    /* Ultimos atributos da posicao do monitorado selecionado. */
    private String _stringAtributosPosicao = "";

    /* Ultimo zoom e tipo de mapa selecionado. */
    private int _intZoomSelecionado = -1;
    /**
     * Zoom -1 means none chosen yet; the first camera idle then sets it to 18. The map type holds
     * a GoogleMap constant and is applied each time the marker is redrawn.
     */
    private int _intMapTypeSelecionado = GoogleMap.MAP_TYPE_NORMAL;

    /* Colecao de variaveis utilizada pela interface com o servidor web */
    private String _stringTransacao = null;
    private String _stringParametros = null;
    /**
     * True from acessoRemoto until finishDownloading. While it is set, new requests are dropped,
     * not queued, so only one transaction is in flight.
     */
    private boolean _booleanDownloading = false;
    private String _stringUsuario = null;
    /**
     * Credentials passed with every download. They come from the login result or from the
     * preferences and are written back by atualizarDadosSessao.
     */
    private String _stringSenha = null;

    /* Mapa Google. */
    private SupportMapFragment supportMapFragment = null;

    /**
     * Shows connection state. It is updated by onProgressUpdate and set to the error icon when a
     * download fails.
     */
    private ImageView _imageViewEstadoConexao = null;
    private ImageButton _imageButtonTipoMapa = null;
    private ImageButton _imageButtonMenuPrincipal = null;

    /**
     * Decides whether atualizarDadosSessao writes the session to preferences or removes it. The
     * login result and the forget menu item change it.
     */
    private boolean _booleanLembrarUsuarioSenha = true;
    /**
     * Set in onDestroy so that a refresh runnable still queued on the handler does nothing after
     * the activity is gone.
     */
    private boolean _booleanFinalizandoExecucao = false;

    /* Controle da atualizacao automatica. */
    private Handler _handlerAtualizar = new Handler();
    /**
     * Holds the one pending refresh. Each reply removes the old runnable before posting a new one,
     * so there is never more than one refresh chain.
     */
    private Runnable _runnableAtualizar = null;

    /* Sinalizacao do primeiro onCameraIdle apos o inicio da execucao. */
    private boolean _booleanIniciandoExecucao = true;

    /**
     * Listener dos botoes
     */
    private View.OnClickListener mButtonListener = new View.OnClickListener()
    {
        // Dispatches by view id, since the same listener is set on both image buttons in onCreate.
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.imageButtonTipoMapa:
                {
                    // Toggles only between normal and hybrid. _googleMap is set in onMapReady; a
                    // tap earlier than that only records the type, which the next redraw applies.
                    if (_intMapTypeSelecionado == GoogleMap.MAP_TYPE_NORMAL)
                    {
                        // The icon shows the type a tap would switch to, not the current one: the
                        // hybrid icon is shown while the map is normal.
                        _imageButtonTipoMapa.setImageResource(R.drawable.mapa_vetorial_32x32);
                        _intMapTypeSelecionado = GoogleMap.MAP_TYPE_HYBRID;
                    }
                    else
                    {
                        _imageButtonTipoMapa.setImageResource(R.drawable.mapa_hibrido_32x32);
                        _intMapTypeSelecionado = GoogleMap.MAP_TYPE_NORMAL;
                    }
                    if (_googleMap != null)
                        _googleMap.setMapType(_intMapTypeSelecionado);

                    break;
                }
                case R.id.imageButtonMenuPrincipal:
                {
                    // The popup is built anew on each tap, so menu items always reflect whether
                    // the other app is installed at that moment.
                    showPopupMenuPrincipal(_imageButtonMenuPrincipal);

                    break;
                }
            }
        }
    };

    /**
     * Listener do menu principal
     */
    private PopupMenu.OnMenuItemClickListener _menuItemListener =
            new PopupMenu.OnMenuItemClickListener()
            {
                // Returns true for handled items. Any other id returns false, so the menu
                // framework can go on handling it.
                public boolean onMenuItemClick(MenuItem item)
                {
                    switch (item.getItemId())
                    {
                        case R.id.menuItemEsquecerUsuarioSenha:
                        {
                            // Clearing the flag makes atualizarDadosSessao remove the stored keys
                            // at once. Because onDestroy calls it again, they stay removed unless
                            // a new login sets the flag back.
                            _booleanLembrarUsuarioSenha = false;
                            atualizarDadosSessao();

                            Toast.makeText(MainActivity.this,
                                           "Usuário/senha esquecidos!",
                                           Toast.LENGTH_SHORT).show();

                            return true;
                        }
                        case R.id.menuItemLancarTMTecladoVirtual:
                        {
                            // The install check is repeated here because the app could be removed
                            // between showing the popup and the click.
                            if (existsAppInstalado(TMTECLADOMOBILE_PACKAGE))
                            {
                                Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(TMTECLADOMOBILE_PACKAGE);
                                getApplicationContext().startActivity(intent);
                            }

                            return true;
                        }
                    }
                    return false;
                }
            };

    /**
     * Listener do SPINNER
     */
    private AdapterView.OnItemSelectedListener onitemselectedlistener = new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> parent,
                                   View view,
                                   int position,
                                   long id)
        {
            // The listener is shared by id, so only the vehicle spinner triggers a fetch.
            if (parent.getId() == R.id.spinnerVeiculo)
            {
                Log.d("APP_LOG_MAIN_ACTIVITY", "Selecionando monitorado: " + position);

                // Each selection, including the one the spinner reports once the listener is
                // attached, requests that item's position. For position 2 the parameter becomes
                // "IdMonitorado=" plus element 2 of the id list.
                _intMonitoradoSelecionado = position;

                acessoRemoto(TRANSACAO_REMOTA_ULTIMA_POSICAO_MONITORADO,
                             "IdMonitorado=" + _arrayListMonitoradoId.get(_intMonitoradoSelecionado));
            }
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The Bundle is present only when the activity is recreated, for example after rotation.
        // Its keys match those written in onSaveInstanceState, so the login and the loaded list
        // survive without a new request.
        if (savedInstanceState != null)
        {
            _stringUsuario = savedInstanceState.getString("Usuario");
            _stringSenha = savedInstanceState.getString("Senha");
            _booleanLoginRealizado = savedInstanceState.getBoolean("LoginRealizado");
            _intZoomSelecionado = savedInstanceState.getInt("ZoomSelecionado");
            _intMapTypeSelecionado = savedInstanceState.getInt("MapTypeSelecionado");
            _intMonitoradoSelecionado = savedInstanceState.getInt("MonitoradoSelecionado");
            _booleanRelacaoCarregada = savedInstanceState.getBoolean("RelacaoCarregada");
            // The lists come back from the Bundle as serialized values and replace the empty lists
            // created by the field initializers.
            _arrayListMonitoradoId = (ArrayList) savedInstanceState.getSerializable("MonitoradoId");
            _arrayListMonitoradoValor = (ArrayList) savedInstanceState.getSerializable("MonitoradoValor");
            _booleanLembrarUsuarioSenha = savedInstanceState.getBoolean("LembrarUsuarioSenha");
        }

        setContentView(R.layout.main_activity);

        /* Mapa. */
        supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady. All login and fetch logic starts there, so nothing
        // touches _googleMap before it exists.
        supportMapFragment.getMapAsync(this);

        /* Update estado da conexao. */
        _imageViewEstadoConexao = findViewById(R.id.imageViewEstadoConexao);
        /* Tipo do mapa. */
        _imageButtonTipoMapa = findViewById(R.id.imageButtonTipoMapa);
        /* Menu Principal. */
        _imageButtonMenuPrincipal = findViewById(R.id.imageButtonMenuPrincipal);

        // Chooses the button icon from the restored map type, using the same inverse rule as the
        // click handler.
        if (_intMapTypeSelecionado == GoogleMap.MAP_TYPE_NORMAL)
            _imageButtonTipoMapa.setImageResource(R.drawable.mapa_hibrido_32x32);
        else
            _imageButtonTipoMapa.setImageResource(R.drawable.mapa_vetorial_32x32);

        /* Registrando listeners para os botoes. */
        _imageButtonTipoMapa.setOnClickListener(mButtonListener);
        _imageButtonMenuPrincipal.setOnClickListener(mButtonListener);

        /* Inicializando o fragment da rede. */
        _networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), "https://www.rastreamento.example/webmobile", "pvt/transacao");
    }

    /**
     * Monta o popup com as opcoes do menu principal.
     * return void
     **/
    private void showPopupMenuPrincipal(View imageButtonMenuPrincipal)
    {
        // The popup is anchored to the menu button passed in, and its items come from the
        // menu_principal resource.
        PopupMenu popupMenu = new PopupMenu(this, imageButtonMenuPrincipal);
        MenuInflater menuInflater = popupMenu.getMenuInflater();

        popupMenu.setOnMenuItemClickListener(_menuItemListener);
        menuInflater.inflate(R.menu.menu_principal, popupMenu.getMenu());

        // The launch item is removed rather than disabled when the package is absent, so the click
        // handler is never reached for it.
        if (!existsAppInstalado(TMTECLADOMOBILE_PACKAGE))
            popupMenu.getMenu().removeItem(R.id.menuItemLancarTMTecladoVirtual);

        popupMenu.show();
    }

    @Override
    protected void onDestroy()
    {
        // Set before saving the session so that a refresh runnable firing after this point skips
        // its request.
        _booleanFinalizandoExecucao = true;

        atualizarDadosSessao();

        super.onDestroy();
    }

    /**
     * Writes the session to the default preferences when remembering is on, or removes the same
     * five keys when it is off. It runs on destroy and from the forget menu item.
     */
    private void atualizarDadosSessao()
    {
        if (_booleanLembrarUsuarioSenha)
        {
            // The session is written only after a relation reply has arrived. Otherwise a stored
            // monitored index could point into a list the server never returned.
            if (_booleanRelacaoCarregada)
            {
                SharedPreferences.Editor editorPreferences = PreferenceManager.getDefaultSharedPreferences(this).edit();

                editorPreferences.putString("usuario", _stringUsuario);
                editorPreferences.putString("senha", _stringSenha);
                editorPreferences.putInt("monitorado_selecionado", _intMonitoradoSelecionado);
                editorPreferences.putInt("zoom_selecionado", _intZoomSelecionado);
                editorPreferences.putInt("map_type_selecionado", _intMapTypeSelecionado);

                // commit writes synchronously, so the values are on disk before onDestroy goes on
                // to the superclass.
                editorPreferences.commit();
            }
        }
        else
        {
            SharedPreferences.Editor editorPreferences = PreferenceManager.getDefaultSharedPreferences(this).edit();

            editorPreferences.remove("usuario");
            editorPreferences.remove("senha");
            editorPreferences.remove("monitorado_selecionado");
            editorPreferences.remove("zoom_selecionado");
            editorPreferences.remove("map_type_selecionado");

            editorPreferences.commit();
        }
    }

    /**
     * Saves the full session, including both lists, under the keys that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            savedInstanceState.putString("Usuario", _stringUsuario);
            savedInstanceState.putString("Senha", _stringSenha);
            savedInstanceState.putBoolean("LoginRealizado", _booleanLoginRealizado);
            savedInstanceState.putInt("ZoomSelecionado", _intZoomSelecionado);
            savedInstanceState.putInt("MapTypeSelecionado", _intMapTypeSelecionado);
            savedInstanceState.putInt("MonitoradoSelecionado", _intMonitoradoSelecionado);
            savedInstanceState.putBoolean("RelacaoCarregada", _booleanRelacaoCarregada);
            savedInstanceState.putSerializable("MonitoradoId", _arrayListMonitoradoId);
            savedInstanceState.putSerializable("MonitoradoValor", _arrayListMonitoradoValor);
            savedInstanceState.putBoolean("LembrarUsuarioSenha", _booleanLembrarUsuarioSenha);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Returns true only when the package manager finds the package. A missing package throws
     * NameNotFoundException, which the catch turns into false.
     */
    private boolean existsAppInstalado(String packageName)
    {
        boolean booleanInstalado = false;

        try
        {
            if (getPackageManager().getApplicationInfo(packageName,
                                                       0) != null)
                booleanInstalado = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            booleanInstalado = false;
        }

        return booleanInstalado;
    }

    @Override
    protected void onStart()
    {
        /* Chamada padrao (necessaria). */
        super.onStart();
    }

    /**
     * Handles the result of LoginActivity. Only RESULT_OK carrying the request code and a
     * "usuario" extra starts a session, and any canceled result closes the app.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        switch (resultCode)
        {
            case RESULT_OK:
            {
                if (requestCode == REQUEST_CODE)
                {
                    if (data.hasExtra("usuario"))
                    {
                        // The extras are cast to SpannableString and then turned into plain
                        // strings. The password is read without a separate check once "usuario"
                        // exists.
                        _stringUsuario = ((SpannableString) data.getExtras().get("usuario")).toString();
                        _stringSenha = ((SpannableString) data.getExtras().get("senha")).toString();
                        _booleanLembrarUsuarioSenha = data.getBooleanExtra("lembrarUsuarioSenha",
                                                                           false);

                        Log.d("APP_LOG_MAIN_ACTIVITY", "Login realizado com sucesso. usuario: " + _stringUsuario + " lembrarUsuarioSenha: " + _booleanLembrarUsuarioSenha);

                        Log.d("APP_LOG_MAIN_ACTIVITY", "Vai chamar o startService");
                        // The background service is started right after login, in parallel with
                        // the first relation request.
                        startService(new Intent(this, BackgroundService.class));
                        acessoRemoto(TRANSACAO_REMOTA_RELACAO_MONITORADO,
                                     null);
                    }
                }
                break;
            }
            case RESULT_CANCELED:
            {
                Log.d("APP_LOG_MAIN_ACTIVITY", "Finalizando por RESULT_CANCELED");

                // Closing here means backing out of the login screen ends the app, since
                // onMapReady has already marked the login as done.
                finish();
                break;
            }
        }
    }

    /**
     * Called once the map is ready. It installs the camera and info window handlers, then takes
     * one of three paths: restore saved credentials, open the login screen, or reuse an already
     * loaded list.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        _googleMap = googleMap;
        _googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
        {
            @Override
            public void onCameraIdle()
            {
                Log.d("APP_LOG_MAIN_ACTIVITY", "No onCameraIdle, zoom = " + _googleMap.getCameraPosition().zoom);

                // Tracks the zoom chosen by the user. With no stored zoom, the first idle sets 18
                // and leaves the start flag set, so the idle after the first redraw is also
                // ignored. From the next idle on, the camera zoom is saved, for example 15.4 is
                // stored as 15.
                if (_intZoomSelecionado == -1)
                    _intZoomSelecionado = 18;
                else
                {
                    if (_booleanIniciandoExecucao)
                        _booleanIniciandoExecucao = false;
                    else
                        _intZoomSelecionado = (int) _googleMap.getCameraPosition().zoom;
                }
            }
        });

        _googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
        {
            @Override
            public View getInfoWindow(Marker marker)
            {
                // Returning null keeps the default window frame, so only getInfoContents supplies
                // the body.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker)
            {
                TextView tv = new TextView(MainActivity.this);
                // The snippet already starts with a <br /> tag and the description text, so the
                // HTML shows the title in bold and the description below it.
                tv.setText(Html.fromHtml("<b align=\"center\">" + marker.getTitle() + "</b><br />" + marker.getSnippet()));

                return tv;
            }
        });

        // A false flag means a fresh start with no Bundle. A recreated activity skips straight to
        // the else branch.
        if (!_booleanLoginRealizado)
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Saved credentials are reused only when both keys exist. The stored index, zoom and
            // map type come back with them, with -1, -1 and normal as defaults.
            if (sharedPreferences.contains("usuario") && sharedPreferences.contains("senha"))
            {
                Log.d("APP_LOG_MAIN_ACTIVITY", "Utilizando login salvo anteriormente");

                _stringUsuario = sharedPreferences.getString("usuario",
                                                             null);
                _stringSenha = sharedPreferences.getString("senha",
                                                           null);

                _intMonitoradoSelecionado = sharedPreferences.getInt("monitorado_selecionado",
                                                                     -1);
                _intZoomSelecionado = sharedPreferences.getInt("zoom_selecionado",
                                                               -1);
                _intMapTypeSelecionado = sharedPreferences.getInt("map_type_selecionado",
                                                                  GoogleMap.MAP_TYPE_NORMAL);

                _booleanLoginRealizado = true;

                Log.d("APP_LOG_MAIN_ACTIVITY", "Vai chamar o startService");
                startService(new Intent(this, BackgroundService.class));
                acessoRemoto(TRANSACAO_REMOTA_RELACAO_MONITORADO,
                             null);
            }
            else
            {
                Log.d("APP_LOG_MAIN_ACTIVITY", "Vai chamar o startActivityForResult");
                // The flag is set right after launching the login screen, not when it returns.
                // This stops a later onMapReady on a recreated activity from opening a second
                // login screen.
                startActivityForResult(new Intent(this, LoginActivity.class),
                                       REQUEST_CODE);

                _booleanLoginRealizado = true;
            }
        }
        else
        {
            // After a recreation, the list is fetched again only if it never arrived. Otherwise
            // the spinner is rebuilt from the lists restored from the Bundle.
            if (!_booleanRelacaoCarregada)
                acessoRemoto(TRANSACAO_REMOTA_RELACAO_MONITORADO,
                             null);
            else
            {
                /* Listener SPINNER. */
                Spinner spinnerVeiculo = this.findViewById(R.id.spinnerVeiculo);

                spinnerVeiculo.setAdapter(new ArrayAdapter(this,
                                                           android.R.layout.simple_spinner_dropdown_item,
                                                           _arrayListMonitoradoValor));

                Log.d("APP_LOG_MAIN_ACTIVITY", "Selecionando a posicao do item da lista (2): " + _intMonitoradoSelecionado);

                // Restores the earlier choice before the listener is attached. -1 leaves the
                // spinner at its default first item.
                if (_intMonitoradoSelecionado != -1)
                    spinnerVeiculo.setSelection(_intMonitoradoSelecionado);

                spinnerVeiculo.setOnItemSelectedListener(onitemselectedlistener);
            }
        }
    }

    /**
     * acessoRemoto() (privado)
     * Inicia a transacao remota, caso nao haja download em andamento.
     **/
    private void acessoRemoto(String transacao, String parametros)
    {
        // Starts a transaction unless one is already running or the fragment is missing. The
        // stored transaction and parameters are later used to match the reply.
        Log.d("APP_LOG_MAIN_ACTIVITY", "No acessoRemoto(), _booleanDownloading: " + _booleanDownloading + " _networkFragment: " + _networkFragment);

        if ((!_booleanDownloading) && (_networkFragment != null))
        {
            _stringTransacao = transacao;
            _stringParametros = parametros;

            Log.d("APP_LOG_MAIN_ACTIVITY", "Vai chamar o startDownload");

            // Set the flag before startDownload, so any callback reached during the start sees a
            // download in progress. The orientation stays locked until finishDownloading, so no
            // rotation recreates the activity while the reply is on its way.
            _booleanDownloading = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            _networkFragment.startDownload(_stringTransacao,
                                           _stringParametros,
                                           _stringUsuario,
                                           _stringSenha);
        }
    }

    /**
     * updateFromDownload()
     * Metodo da interface DownloadCallback utilizado para informar origem do erro.
     * @param result
     * Exception result
     * return void
     **/
    public void updateFromDownload(String transacao, String parametros, Exception result)
    {
        // Any download exception marks the connection as failed and shows the exception message.
        _imageViewEstadoConexao.setImageResource(R.drawable.erro);

        Toast.makeText(this,
                       result.getMessage(),
                       Toast.LENGTH_SHORT).show();

        // The pending refresh is replaced, so an error does not stop polling. Once the list is
        // loaded, the current item is requested again after 10000 ms.
        if (_runnableAtualizar != null)
            _handlerAtualizar.removeCallbacks(_runnableAtualizar);

        /* Programa o refresh automatico, caso tenha sido carregada a relacao de monitorados. */
        if (!_arrayListMonitoradoId.isEmpty())
        {
            _runnableAtualizar = new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked at run time because the runnable may fire after onDestroy.
                    if (!_booleanFinalizandoExecucao)
                    {
                        Log.d("APP_LOG_MAIN_ACTIVITY", "Recarregando automaticamente o monitorado corrente (2): " + _intMonitoradoSelecionado);

                        acessoRemoto(TRANSACAO_REMOTA_ULTIMA_POSICAO_MONITORADO,
                                     "IdMonitorado=" + _arrayListMonitoradoId.get(_intMonitoradoSelecionado));
                    }
                }
            };
            _handlerAtualizar.postDelayed(_runnableAtualizar,
                                          10000);
        }
    }

    /**
     * updateFromDownload()
     * Metodo da interface DownloadCallback utilizado na chamada bem sucedida da transacao solicitada.
     * return void
     **/
    public void updateFromDownload(String transacao, String parametros, String xml)
    {
        // A null or blank body is treated as a connection error and only shows a toast. No refresh
        // is scheduled on this path.
        if ((xml != null) && (xml.trim().length() > 0))
        {
            // A reply is used only when it matches the last request: the transaction name must
            // match ignoring case, and both parameter strings must be null or both must be
            // non-null and equal ignoring case. Replies to an earlier request that was overtaken
            // are ignored.
            if ((_stringTransacao.equalsIgnoreCase(transacao)) &&
                    ((((_stringParametros != null) && (parametros != null)) || ((_stringParametros == null) && (parametros == null))) &&
                     ((_stringParametros != null && parametros != null) && (_stringParametros.equalsIgnoreCase(parametros)) ||
                      (_stringParametros == null && parametros == null))))
            {
                Element elementoXML;
                NodeList nodeLista;
                // The XML is parsed once, then read by tag name according to which transaction
                // this reply answers.
                Document documentXML = HttpUtil.XMLfromString(xml);

                if (transacao.equalsIgnoreCase(TRANSACAO_REMOTA_RELACAO_MONITORADO))
                {
                    nodeLista = documentXML.getElementsByTagName("monitorado");

                    for (int intNode = 0; intNode < nodeLista.getLength(); intNode++)
                    {
                        elementoXML = (Element) nodeLista.item(intNode);

                        /* Populando as ArrayListas utilizadas na SPINNER. */
                        _arrayListMonitoradoId.add(HttpUtil.getXMLValue(elementoXML,
                                                                        "id"));
                        // Each "monitorado" element adds its "id" and "valor" at the same index,
                        // which keeps the two lists aligned for the spinner.
                        _arrayListMonitoradoValor.add(HttpUtil.getXMLValue(elementoXML,
                                                                           "valor"));
                    }

                    /* Listener SPINNER. */
                    Spinner spinnerVeiculo = this.findViewById(R.id.spinnerVeiculo);

                    // The adapter is backed by the value list, so spinner positions match indexes
                    // in the id list.
                    spinnerVeiculo.setAdapter(new ArrayAdapter(this,
                                                               android.R.layout.simple_spinner_dropdown_item,
                                                               _arrayListMonitoradoValor));

                    Log.d("APP_LOG_MAIN_ACTIVITY", "Selecionando a posicao do item da lista (1): " + _intMonitoradoSelecionado);

                    if (_intMonitoradoSelecionado != -1)
                        spinnerVeiculo.setSelection(_intMonitoradoSelecionado);

                    spinnerVeiculo.setOnItemSelectedListener(onitemselectedlistener);

                    // Marking the list as loaded lets atualizarDadosSessao persist the session and
                    // lets a recreated activity skip the fetch.
                    _booleanRelacaoCarregada = true;
                }
                if (transacao.equalsIgnoreCase(TRANSACAO_REMOTA_ULTIMA_POSICAO_MONITORADO))
                {
                    // Every "resultado" element overwrites the same bean, so when several arrive,
                    // the last one decides the marker.
                    nodeLista = documentXML.getElementsByTagName("resultado");

                    BeanMapaPosicao beanMapaPosicao = new BeanMapaPosicao();

                    for (int intNode = 0; intNode < nodeLista.getLength(); intNode++)
                    {
                        elementoXML = (Element) nodeLista.item(intNode);

                        beanMapaPosicao.setLatitude(Double.parseDouble(HttpUtil.getXMLValue(elementoXML,
                                                                                            "latitude")));
                        beanMapaPosicao.setLongitude(Double.parseDouble(HttpUtil.getXMLValue(elementoXML,
                                                                                             "longitude")));
                        beanMapaPosicao.setDirecao(Integer.parseInt(HttpUtil.getXMLValue(elementoXML,
                                                                                         "direcao")));
                        beanMapaPosicao.setEstadoIgnicao(HttpUtil.getXMLValue(elementoXML,
                                                                              "ignicao").charAt(0));
                        // The marker title is the display value of the selected item, taken from
                        // the list rather than from the reply.
                        beanMapaPosicao.setIdentificadorMonitorado((String) _arrayListMonitoradoValor.get(_intMonitoradoSelecionado));

                        // The description is prefixed with a line break because getInfoContents
                        // places the snippet right after the title line.
                        beanMapaPosicao.setAtributosPosicao("<br />" + HttpUtil.getXMLValue(elementoXML,
                                                                                            "descricaopontogps"));
                    }

                    // The marker is redrawn only when the description text differs from the last
                    // one drawn. An unchanged reply leaves the map and camera alone but still
                    // reschedules the refresh.
                    if (!_stringAtributosPosicao.equals(beanMapaPosicao.getAtributosPosicao()))
                    {
                        _stringAtributosPosicao = beanMapaPosicao.getAtributosPosicao();

                        // Builds the drawable name from the direction bucket and the ignition
                        // character. Direction 90 with ignition 'L' gives
                        // "pos_3_automovel_ligada"; only 'D' selects "desligada".
                        String stringDrawable = "pos_" +
                                resolveDirecao(beanMapaPosicao.getDirecao()) +
                                "_automovel_" +
                                ((beanMapaPosicao.getEstadoIgnicao() == 'D') ? "desligada" : "ligada");

                        // getIdentifier looks the name up among this package's drawables and
                        // returns the resource id used for the marker icon.
                        int iconeIgnicao = getResources().getIdentifier(stringDrawable,
                                                                        "drawable",
                                                                        "br.com.mibevan.tmdroid");
                        /* Point coordenadas. */
                        LatLng latLngNovaPosicao = new LatLng(beanMapaPosicao.getLatitude(),
                                                              beanMapaPosicao.getLongitude());

                        /* Ajustando o marcador conforme as informacoes recebidas do servidor. */
                        _googleMap.clear();

                        _googleMap.addMarker(new MarkerOptions().
                                icon(BitmapDescriptorFactory.fromResource(iconeIgnicao)).
                                flat(true).
                                position(latLngNovaPosicao).
                                title(beanMapaPosicao.getIdentificadorMonitorado()).
                                snippet(beanMapaPosicao.getAtributosPosicao()));

                        // Applies the chosen map type on each redraw, so a type picked before the
                        // map existed takes effect here.
                        _googleMap.setMapType(_intMapTypeSelecionado);

                        _googleMap.getUiSettings().setZoomControlsEnabled(true);
                        // The stored zoom is applied first. The camera moves only when the new
                        // point falls outside the visible region, so a moving item does not pull
                        // the view on every refresh.
                        _googleMap.moveCamera(CameraUpdateFactory.zoomTo(_intZoomSelecionado));

                        if (!_googleMap.getProjection().getVisibleRegion().latLngBounds.contains(latLngNovaPosicao))
                            _googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLngNovaPosicao));
                    }

                    // Every position reply re-arms a single 10000 ms refresh for the current
                    // index, so polling continues while the activity lives.
                    if (_runnableAtualizar != null)
                        _handlerAtualizar.removeCallbacks(_runnableAtualizar);

                    /* Programa para executar o refresh. */
                    _runnableAtualizar = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!_booleanFinalizandoExecucao)
                            {
                                Log.d("APP_LOG_MAIN_ACTIVITY", "Recarregando automaticamente o monitorado corrente (1): " + _intMonitoradoSelecionado);

                                acessoRemoto(TRANSACAO_REMOTA_ULTIMA_POSICAO_MONITORADO,
                                             "IdMonitorado=" + _arrayListMonitoradoId.get(_intMonitoradoSelecionado));
                            }
                        }
                    };
                    _handlerAtualizar.postDelayed(_runnableAtualizar,
                                                  10000);
                }
            }
        }
        else
        {
            Toast.makeText(this,
                           "Erro de conexão",
                           Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps the value into nine buckets 45 wide. For example, 0 to 22 gives 1, 90 gives 3 and 338
     * to 360 gives 9, while values above 360 give 0. The number becomes part of the drawable name.
     */
    private int resolveDirecao(int direcao)
    {
        if (direcao <= 22)
            return 1;
        else if (direcao <= 67)
            return 2;
        else if (direcao <= 112)
            return 3;
        else if (direcao <= 157)
            return 4;
        else if (direcao <= 202)
            return 5;
        else if (direcao <= 247)
            return 6;
        else if (direcao <= 292)
            return 7;
        else if (direcao <= 337)
            return 8;
        else if (direcao <= 360)
            return 9;

        return 0;
    }

    /**
     * getActiveNetworkInfo()
     * Metodo da interface DownloadCallback utilizado para informar o estado da rede.
     * @return NetworkInfo
     **/
    public NetworkInfo getActiveNetworkInfo()
    {
        // Lets the network fragment ask for the current network state through the callback.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * finishDownloading()
     * Metodo da interface DownloadCallback utilizado para o encerramento dos trabalhos com o download.
     * Sinaliza que o download acabou e cancela o download em andamento.
     * return void
     **/
    public void finishDownloading()
    {
        Log.d("APP_LOG_MAIN_ACTIVITY", "No finishDownloading()");

        // Frees the single request slot so the next acessoRemoto call, from the spinner or a
        // refresh, can start.
        _booleanDownloading = false;

        // cancelDownload is called here after every transaction, whether it succeeded or failed.
        if (_networkFragment != null)
            _networkFragment.cancelDownload();

        // Ends the orientation lock set in acessoRemoto, so rotation works again once no request
        // is pending.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * onProgressUpdate()
     * Metodo da interface DownloadCallback utilizado para a sinalizacao da fase atual do download.
     * return void
     **/
    public void onProgressUpdate(int progressCode, int percentComplete)
    {
        // Turns progress codes into the connection icon: error, then transmitting once the input
        // stream is obtained, then connected once reading is complete. The other codes leave the
        // icon unchanged.
        Log.d("APP_LOG_MAIN_ACTIVITY", "ProgressUpdate. Code: " + progressCode + " Percent:" + percentComplete);

        switch (progressCode)
        {
            case ERRO:
                _imageViewEstadoConexao.setImageResource(R.drawable.erro);

                break;
            case CONECTADO:
                break;
            case INPUT_STREAM_OBTIDO:
                _imageViewEstadoConexao.setImageResource(R.drawable.transmitindo);

                break;
            case LENDO_INPUT_STREAM:
                break;
            case LEITURA_CONCLUIDA:
                _imageViewEstadoConexao.setImageResource(R.drawable.conectado);

                break;
        }
    }
}
