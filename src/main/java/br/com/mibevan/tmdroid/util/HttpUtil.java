package br.com.mibevan.tmdroid.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * HttpUtil
 * Leitura do XML devolvido pelas transacoes remotas.
 **/

public class HttpUtil
{
    /**
     * Converte o texto recebido em Document; devolve null quando o XML e invalido.
     **/
    public static Document XMLfromString(String xml)
    {
        // Any parse failure yields null, including a null or empty string, so callers must check
        // before reading elements.
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Texto do primeiro elemento filho com o nome dado, ou "" quando nao ha.
     **/
    public static String getXMLValue(Element elemento, String nome)
    {
        // This searches all descendants, not only direct children, in document order; the first
        // match wins.
        NodeList nodeLista = elemento.getElementsByTagName(nome);

        if (nodeLista.getLength() == 0)
            return "";

        return nodeLista.item(0).getTextContent();
    }
}
