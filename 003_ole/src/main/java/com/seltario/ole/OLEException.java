/*
 * Checked exception used by the OLE embedding code. It carries a message, a wrapped cause, or
 * both.
 */
package com.seltario.ole;

public class OLEException extends Exception {

    public static int instanceCount;

    public OLEException(Exception ex) {
        super(ex);
    }

    /**
     * @param msg
     *            the detail message.
     */
    public OLEException(String msg) {
        super(msg);
    }

    public OLEException(String message, Exception ex) {
        super(message, ex);
    }

    public OLEException(String message, Throwable cause) {
        super(message, cause);
    }

}
