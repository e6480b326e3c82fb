/*
 * Stand-in for the tracking service's web server, which can't be had here. It answers TMDroid's two
 * transactions (relacaoMonitorado and ultimaPosicaoMonitoradoComTelemetria) from a data file of
 * accounts, vehicles and last positions, read again for each request.
 *
 * java stubs/servidor/rastreamento/ServidorRastreamento.java [dados.properties] [porta]
 */
package rastreamento;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServidorRastreamento
{
    public static void main(String[] args) throws IOException
    {
        Path dados = Paths.get(args.length > 0 ? args[0] : "stubs/rastreamento.properties");
        HttpServer servidor = iniciar(dados, args.length > 1 ? Integer.parseInt(args[1]) : 8080);

        System.out.println("Servidor de rastreamento em http://127.0.0.1:" + servidor.getAddress().getPort() + " com " + dados);
    }

    /** Starts the server on 127.0.0.1 (port 0: any free one). */
    public static HttpServer iniciar(Path dados, int porta) throws IOException
    {
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        servidor.createContext("/", troca -> atender(troca, dados));
        servidor.start();
        return servidor;
    }

    private static void atender(HttpExchange troca, Path dados) throws IOException
    {
        int status = 200;
        String resposta;
        try
        {
            resposta = responder(parametros(troca), dados);
        }
        catch (Recusa recusa)
        {
            status = recusa.status;
            resposta = recusa.getMessage();
        }
        byte[] corpo = resposta.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
        troca.sendResponseHeaders(status, corpo.length);
        try (OutputStream saida = troca.getResponseBody())
        {
            saida.write(corpo);
        }
    }

    /** Form fields of the POST body and of the query string. */
    private static Map<String, String> parametros(HttpExchange troca) throws IOException
    {
        String texto = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (troca.getRequestURI().getRawQuery() != null)
            texto += "&" + troca.getRequestURI().getRawQuery();
        Map<String, String> campos = new HashMap<>();
        for (String par : texto.split("&"))
        {
            int igual = par.indexOf('=');
            if (igual > 0)
                campos.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                           URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
        }
        return campos;
    }

    private static String responder(Map<String, String> campos, Path dados) throws IOException, Recusa
    {
        Properties p = new Properties();
        try (Reader leitor = Files.newBufferedReader(dados, StandardCharsets.UTF_8))
        {
            p.load(leitor);
        }

        String usuario = campos.getOrDefault("usuario", "");
        String senha = p.getProperty("conta." + usuario + ".senha");
        if (usuario.isEmpty() || senha == null || !senha.equals(campos.get("senha")))
            throw new Recusa(401, "Usuário ou senha inválidos");
        String[] monitorados = p.getProperty("conta." + usuario + ".monitorados", "").split(",");

        String transacao = campos.getOrDefault("transacao", "");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (transacao.equals("relacaoMonitorado"))
        {
            xml.append("<relacao>");
            for (String id : monitorados)
                xml.append("<monitorado>").append(elemento("id", id)).append(elemento("valor", p.getProperty("monitorado." + id + ".nome"))).append("</monitorado>");
            return xml.append("</relacao>").toString();
        }
        if (transacao.equals("ultimaPosicaoMonitoradoComTelemetria"))
        {
            String id = campos.getOrDefault("IdMonitorado", "");
            if (!Arrays.asList(monitorados).contains(id))
                throw new Recusa(403, "Monitorado " + id + " não pertence à conta");
            String m = "monitorado." + id + ".";
            return xml.append("<resultado>")
                      .append(elemento("latitude", p.getProperty(m + "latitude")))
                      .append(elemento("longitude", p.getProperty(m + "longitude")))
                      .append(elemento("direcao", p.getProperty(m + "direcao")))
                      .append(elemento("ignicao", p.getProperty(m + "ignicao")))
                      .append(elemento("descricaopontogps", p.getProperty(m + "descricao")))
                      .append("</resultado>").toString();
        }
        throw new Recusa(400, "Transação desconhecida: " + transacao);
    }

    private static String elemento(String nome, String valor)
    {
        String texto = valor == null ? "" : valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + nome + ">" + texto + "</" + nome + ">";
    }

    /** A refusal: the HTTP status and why. */
    static class Recusa extends Exception
    {
        final int status;

        Recusa(int status, String motivo)
        {
            super(motivo);
            this.status = status;
        }
    }
}
