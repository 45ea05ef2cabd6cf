// Stand-in for the ksoap2 library (not served by any registry here): a SOAP 1.1 envelope that writes
// bodyOut as XML and reads a reply body into bodyIn. Only the members the app calls.
package org.ksoap2.serialization;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope {
    public static final int VER11 = 110;
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public boolean dotNet;
    public Object bodyOut;
    public Object bodyIn;

    public SoapSerializationEnvelope(int version) {
    }

    /** The reply's single child: a primitive for a text element, a Vector when there are several. */
    public Object getResponse() {
        SoapObject body = (SoapObject) bodyIn;
        if (body.values.isEmpty())
            return null;
        if (body.values.size() == 1)
            return body.values.get(0);
        return new Vector<>(body.values);
    }

    public String write() {
        SoapObject out = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>")
                .append('<').append(out.getName()).append(" xmlns=\"").append(out.getNamespace()).append("\">");
        for (int i = 0; i < out.names.size(); i++) {
            String name = out.names.get(i);
            xml.append('<').append(name).append('>').append(escape(String.valueOf(out.values.get(i))))
                    .append("</").append(name).append('>');
        }
        return xml.append("</").append(out.getName()).append("></v:Body></v:Envelope>").toString();
    }

    /** Reads the first element of the reply's Body; a Fault is thrown as an exception. */
    public void read(Element envelope) throws Exception {
        Element body = firstElement(envelope.getElementsByTagNameNS(ENV, "Body").item(0));
        if (body == null)
            throw new Exception("SOAP reply without a body");
        if (body.getLocalName().equals("Fault"))
            throw new Exception("SOAP Fault: " + body.getTextContent());
        bodyIn = toObject(body);
    }

    private static Object toObject(Element e) {
        SoapObject o = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;
                boolean leaf = firstElement(child) == null && !child.getTextContent().isEmpty();
                o.addProperty(child.getLocalName(), leaf ? new SoapPrimitive(child.getTextContent()) : toObject(child));
            }
        }
        return o;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
