package org.xmlrpc.android;

/**
 * Stand-in: the failure of an XML-RPC call (transport, HTTP status or response format). The cause
 * of a transport failure is kept, and its name shows in toString().
 */
public class XMLRPCException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(Exception cause) {
        super(cause);
    }
}
