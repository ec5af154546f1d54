package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in: SOAP envelopes for the deployment and upload stand-ins: reads a request, writes
 * SOAP 1.1 and SOAP 1.2 envelopes.
 */
final class Soap {
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String ADDRESSING = "http://www.w3.org/2005/08/addressing";
    static final String SECEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String UTILITY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    /** A parsed request envelope. */
    static final class Message {
        final Document document;

        Message(Document document) {
            this.document = document;
        }

        /** The text of the first element with this local name, in any namespace, or null. */
        String text(String localName) {
            NodeList nodes = document.getElementsByTagNameNS("*", localName);
            return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
        }

        /** The local name of the body's first element, or null. */
        String operation() {
            NodeList bodies = document.getElementsByTagNameNS("*", "Body");
            if (bodies.getLength() == 0) return null;
            for (org.w3c.dom.Node n = bodies.item(0).getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) return n.getLocalName();
            return null;
        }
    }

    private Soap() {
    }

    /** Parses an envelope; null when it is not XML. */
    static Message read(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return new Message(factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            return null;
        }
    }

    static String envelope11(String body) {
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    static String envelope12(String header, String body) {
        return "<s:Envelope xmlns:s=\"" + SOAP12 + "\" xmlns:a=\"" + ADDRESSING + "\" xmlns:u=\"" + UTILITY + "\">"
                + "<s:Header>" + header + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
