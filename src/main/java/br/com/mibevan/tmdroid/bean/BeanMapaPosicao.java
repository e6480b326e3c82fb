/*
 * Holds one monitored unit's last position as plain get/set pairs: latitude, longitude, direction,
 * ignition state, identifier and a free-text attribute string. No setter validates or converts its
 * argument.
 */
package br.com.mibevan.tmdroid.bean;

/**
 * BeanMapaPosicao
 * Ultima posicao de um monitorado, como lida da resposta do servidor.
 **/

public class BeanMapaPosicao
{
    /**
     * Coordinates start at 0, so a bean whose setters never ran reports the point at latitude 0,
     * longitude 0 rather than an absent position.
     */
    private double _doubleLatitude = 0;
    private double _doubleLongitude = 0;
    private int _intDirecao = 0;
    /**
     * The ignition state starts as 'D' and both strings as empty, so the getters return null only
     * after a setter was given null.
     */
    private char _charEstadoIgnicao = 'D';
    private String _stringIdentificadorMonitorado = "";
    private String _stringAtributosPosicao = "";

    public double getLatitude()
    {
        return _doubleLatitude;
    }

    public void setLatitude(double latitude)
    {
        _doubleLatitude = latitude;
    }

    public double getLongitude()
    {
        return _doubleLongitude;
    }

    public void setLongitude(double longitude)
    {
        _doubleLongitude = longitude;
    }

    public int getDirecao()
    {
        return _intDirecao;
    }

    public void setDirecao(int direcao)
    {
        _intDirecao = direcao;
    }

    public char getEstadoIgnicao()
    {
        return _charEstadoIgnicao;
    }

    public void setEstadoIgnicao(char estadoIgnicao)
    {
        _charEstadoIgnicao = estadoIgnicao;
    }

    public String getIdentificadorMonitorado()
    {
        return _stringIdentificadorMonitorado;
    }

    public void setIdentificadorMonitorado(String identificadorMonitorado)
    {
        _stringIdentificadorMonitorado = identificadorMonitorado;
    }

    public String getAtributosPosicao()
    {
        return _stringAtributosPosicao;
    }

    public void setAtributosPosicao(String atributosPosicao)
    {
        _stringAtributosPosicao = atributosPosicao;
    }
}
