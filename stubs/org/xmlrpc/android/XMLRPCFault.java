package org.xmlrpc.android;

/**
 * Stand-in: a fault answered by the XML-RPC server (its faultString and faultCode).
 */
public class XMLRPCFault extends XMLRPCException {

    private static final long serialVersionUID = 1L;

    private final String mFaultString;
    private final int mFaultCode;

    public XMLRPCFault(String faultString, int faultCode) {
        super("XMLRPC Fault: " + faultString + " [code " + faultCode + "]");
        mFaultString = faultString;
        mFaultCode = faultCode;
    }

    public String getFaultString() {
        return mFaultString;
    }

    public int getFaultCode() {
        return mFaultCode;
    }
}
