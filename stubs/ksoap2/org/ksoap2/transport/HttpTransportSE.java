// Stand-in for the ksoap2 library (not served by any registry here): posts a SOAP 1.1 envelope over
// HTTP with the JDK's HttpURLConnection and reads the reply into the envelope.
package org.ksoap2.transport;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
    private final String url;
    private final int timeout;
    private int readTimeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
        this.readTimeout = timeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        byte[] request = envelope.write().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(timeout);
            con.setReadTimeout(readTimeout);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("SOAPAction", soapAction);
            con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            con.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(request);
            }
            boolean ok = con.getResponseCode() < 400;
            try (InputStream in = ok ? con.getInputStream() : con.getErrorStream()) {
                // An error status with no body ends in a plain IOException in this stub, where
                // ksoap2 reports a failed HTTP status with its own HttpResponseException.
                if (in == null)
                    throw new java.io.IOException("HTTP " + con.getResponseCode());
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                envelope.read(f.newDocumentBuilder().parse(in).getDocumentElement());
            }
        } finally {
            con.disconnect();
        }
    }
}
