/*
 * Calls a SOAP 1.1 operation and hands its result text to a listener. call starts a thread that
 * runs post, then posts the result to the main looper. post builds the envelope, POSTs it to the
 * URL with any query removed, and parses the reply as namespace-aware DOM. It returns the text of
 * the first element named method + "Result". It returns null on a non-200 status, on a missing or
 * empty result, or on any exception.
 */
package app.util.soap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Calls an operation of a SOAP 1.1 web service (.asmx) on a background thread.
 */
public class SoapClient {
    static final String NAMESPACE = "http://tempuri.org/";

    /**
     * namesAndValues holds the operation's parameters as name, value, name, value...
     */
    public static void call(Context context, final String url, final String method,
                            final OnSoapResultListener listener, final Object... namesAndValues) {
        // A new thread for each call, since Android does not allow network I/O on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = post(url, method, namesAndValues);
                // The listener is called on the main thread even when the result is null, so it
                // may update views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(result);
                    }
                });
            }
        }).start();
    }

    static String post(String url, String method, Object... namesAndValues) {
        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
                .append('<').append(method).append(" xmlns=\"").append(NAMESPACE).append("\">");
        // Pairs are read while a value follows its name; a trailing name without a value is
        // dropped, so ("a", 1, "b") sends only <a>1</a>. Only the value is escaped.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            String name = String.valueOf(namesAndValues[i]);
            body.append('<').append(name).append('>')
                    .append(escape(String.valueOf(namesAndValues[i + 1])))
                    .append("</").append(name).append('>');
        }
        body.append("</").append(method).append("></soap:Body></soap:Envelope>");

        HttpURLConnection connection = null;
        try {
            // "?wsdl" asks for the description; the operations are posted to the service itself
            int query = url.indexOf('?');
            connection = (HttpURLConnection) new URL(query < 0 ? url : url.substring(0, query)).openConnection();
            // A connect or read timeout throws into the catch below, so the listener gets null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Needed before getOutputStream so the request can carry a body.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + method + "\"");
            // Closing the stream ends the request body before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any other status, a SOAP fault's 500 among them, gives null without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getElementsByTagNameNS would not match elements by
            // local name.
            factory.setNamespaceAware(true);
            Document document;
            try (InputStream in = connection.getInputStream()) {
                document = factory.newDocumentBuilder().parse(in);
            }
            // "*" matches the result element in any namespace; only the first match is used.
            NodeList results = document.getElementsByTagNameNS("*", method + "Result");
            if (results.getLength() == 0)
                return null;
            String text = results.item(0).getTextContent();
            return (text == null || text.isEmpty()) ? null : text;
        } catch (Exception e) {
            // The caller sees only null; the exception's text goes to the debug log.
            Log.d("SoapClient", method + " failed: " + e);
            return null;
        } finally {
            // Runs on the early returns too, so every path releases the connection.
            if (connection != null)
                connection.disconnect();
        }
    }

    static String escape(String text) {
        // "&" is replaced first so the "&" in "&lt;" and "&gt;" is not escaped again; "a<b&c"
        // becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
