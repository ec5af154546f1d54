package org.xmlrpc.android;

import android.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in: an XML-RPC client over HTTP(S). A call is sent as a methodCall document in a POST, with
 * HTTP basic authentication when a user name is given; the methodResponse is parsed into String,
 * Integer, Long, Boolean, Double, Date, byte[], Map (struct) and Object[] (array), and a fault
 * response is thrown as XMLRPCFault. A status other than 200 throws
 * XMLRPCException("HTTP status code: N != 200"), and a transport failure an XMLRPCException with
 * the IOException as cause. Dates travel as dateTime.iso8601 in UTC.
 */
public class XMLRPCSSLClient {

    private static final int TIMEOUT_MS = 30000;

    private final URL mUrl;
    private final String mUser;
    private final String mPassword;

    public XMLRPCSSLClient(String url) {
        this(url, null, null, null, 0);
    }

    public XMLRPCSSLClient(String url, String user, String password, int flags) {
        this(url, user, password, null, flags);
    }

    /** imei and flags: the device id and flags of the app's call form; this transport needs neither. */
    public XMLRPCSSLClient(String url, String user, String password, String imei, int flags) {
        try {
            mUrl = new URL(url);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        mUser = user;
        mPassword = password;
    }

    public Object call(String method, Object... params) throws XMLRPCException {
        byte[] request = methodCall(method, params).getBytes(StandardCharsets.UTF_8);
        byte[] response;
        try {
            HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                if (mUser != null) {
                    String credentials = mUser + ":" + (mPassword == null ? "" : mPassword);
                    connection.setRequestProperty("Authorization", "Basic "
                            + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                }
                connection.setFixedLengthStreamingMode(request.length);
                OutputStream out = connection.getOutputStream();
                out.write(request);
                out.close();
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                    throw new XMLRPCException("HTTP status code: " + status + " != " + HttpURLConnection.HTTP_OK);
                response = readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new XMLRPCException(e);
        }
        return parseResponse(response);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0)
            buffer.write(chunk, 0, n);
        in.close();
        return buffer.toByteArray();
    }

    // ---- serialising

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String methodCall(String method, Object[] params) throws XMLRPCException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>");
        xml.append(escape(method)).append("</methodName><params>");
        for (Object param : params) {
            xml.append("<param>");
            value(xml, param);
            xml.append("</param>");
        }
        return xml.append("</params></methodCall>").toString();
    }

    private static void value(StringBuilder xml, Object v) throws XMLRPCException {
        xml.append("<value>");
        if (v == null) {
            xml.append("<nil/>");
        } else if (v instanceof String) {
            xml.append("<string>").append(escape((String) v)).append("</string>");
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            xml.append("<i4>").append(v).append("</i4>");
        } else if (v instanceof Long) {
            xml.append("<i8>").append(v).append("</i8>");
        } else if (v instanceof Double || v instanceof Float) {
            xml.append("<double>").append(((Number) v).doubleValue()).append("</double>");
        } else if (v instanceof Boolean) {
            xml.append("<boolean>").append((Boolean) v ? "1" : "0").append("</boolean>");
        } else if (v instanceof Date) {
            xml.append("<dateTime.iso8601>").append(dateFormat().format((Date) v)).append("</dateTime.iso8601>");
        } else if (v instanceof byte[]) {
            xml.append("<base64>").append(Base64.encodeToString((byte[]) v, Base64.NO_WRAP)).append("</base64>");
        } else if (v instanceof Map) {
            xml.append("<struct>");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) v).entrySet()) {
                xml.append("<member><name>").append(escape(String.valueOf(member.getKey()))).append("</name>");
                value(xml, member.getValue());
                xml.append("</member>");
            }
            xml.append("</struct>");
        } else if (v instanceof Object[] || v instanceof Collection) {
            xml.append("<array><data>");
            for (Object item : v instanceof Collection ? ((Collection<?>) v).toArray() : (Object[]) v)
                value(xml, item);
            xml.append("</data></array>");
        } else {
            throw new XMLRPCException("Cannot serialize " + v.getClass().getName());
        }
        xml.append("</value>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- parsing

    private static Object parseResponse(byte[] response) throws XMLRPCException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(response));
            root = document.getDocumentElement();
        } catch (Exception e) {
            throw new XMLRPCException(e);
        }
        if (!"methodResponse".equals(root.getTagName()))
            throw new XMLRPCException("Bad tag <" + root.getTagName() + "> in XMLRPC response - methodResponse expected.");
        Element body = firstChild(root);
        if (body != null && "fault".equals(body.getTagName())) {
            Object fault = parseValue(firstChild(body));
            if (!(fault instanceof Map))
                throw new XMLRPCException("Bad fault in XMLRPC response.");
            Map<?, ?> struct = (Map<?, ?>) fault;
            Object code = struct.get("faultCode");
            throw new XMLRPCFault(String.valueOf(struct.get("faultString")),
                    code instanceof Integer ? (Integer) code : 0);
        }
        if (body == null || !"params".equals(body.getTagName()))
            throw new XMLRPCException("Bad tag in XMLRPC response - params or fault expected.");
        Element param = firstChild(body);
        if (param == null)
            return null;
        return parseValue(firstChild(param));
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return (Element) n;
        }
        return null;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) n);
        }
        return list;
    }

    private static Object parseValue(Element value) throws XMLRPCException {
        if (value == null || !"value".equals(value.getTagName()))
            throw new XMLRPCException("Value expected in XMLRPC response.");
        Element typed = firstChild(value);
        if (typed == null)
            return value.getTextContent();
        String type = typed.getTagName();
        String text = typed.getTextContent().trim();
        try {
            if (type.equals("string"))
                return typed.getTextContent();
            if (type.equals("i4") || type.equals("int"))
                return Integer.valueOf(text);
            if (type.equals("i8"))
                return Long.valueOf(text);
            if (type.equals("double"))
                return Double.valueOf(text);
            if (type.equals("boolean"))
                return text.equals("1");
            if (type.equals("dateTime.iso8601"))
                return dateFormat().parse(text);
            if (type.equals("base64"))
                return Base64.decode(text, Base64.DEFAULT);
            if (type.equals("nil"))
                return null;
            if (type.equals("struct")) {
                Map<String, Object> struct = new HashMap<String, Object>();
                for (Element member : children(typed)) {
                    String name = null;
                    Object memberValue = null;
                    for (Element part : children(member)) {
                        if (part.getTagName().equals("name"))
                            name = part.getTextContent();
                        else
                            memberValue = parseValue(part);
                    }
                    struct.put(name, memberValue);
                }
                return struct;
            }
            if (type.equals("array")) {
                List<Object> items = new ArrayList<Object>();
                Element data = firstChild(typed);
                if (data != null) {
                    for (Element item : children(data))
                        items.add(parseValue(item));
                }
                return items.toArray();
            }
        } catch (NumberFormatException e) {
            throw new XMLRPCException(e);
        } catch (ParseException e) {
            throw new XMLRPCException(e);
        }
        throw new XMLRPCException("Unknown XMLRPC type <" + type + ">");
    }
}
