/*
 * Dispatches a request to another resource, chosen by name or by path, by passing the connection's
 * native request handle to the SambarAPI forward or include calls. setPath or setName sets the
 * target before forward or include runs. Both calls pass name, path and query string together, and
 * any non-null status string returned by the API becomes an IOException. forward refuses to run
 * once headers have gone out, while include sends the headers itself first.
 */
package com.valvivan.javaeng;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

class SambarRequestDispatcher implements RequestDispatcher {

    SambarContext scontext;

    String path = null, queryString = null;

    String name;

    SambarRequestDispatcher(SambarContext scontext) {
        this.scontext = scontext;
    }

    /**
     * Splits the given path into the path itself and an optional query string
     * following the '?'.
     */
    void setPath(String path) {
       // For "/a/b?x=1" the path becomes "/a/b" and queryString becomes "x=1"; without a '?'
       // queryString keeps its earlier value, null for a fresh dispatcher.
       int n = path.indexOf("?");
       if (n < 0) {
            this.path = path;
       } else {
            this.path = path.substring(0, n);
            if (n < path.length()) this.queryString = path.substring(n + 1);
       }
    }

    void setName(String nm) {
        this.name = nm;
    }

    public void forward(ServletRequest request, ServletResponse response)
        throws ServletException, IOException {
        // The request must be the SambarConnection itself, because the native handle comes from
        // it; any other request object fails this cast with ClassCastException.
        SambarConnection sconn = (SambarConnection) request;
        long requestHandle = sconn.getRequestHandle();
        if (SambarAPI.wasHeaderSent(requestHandle) > 0) {
            throw new IllegalStateException(
                "SambarRequestDispatcher: forward() unavailable, "
                    + "content already sent!");
        }
        String status =
            SambarAPI.forward(
                sconn,
                requestHandle,
                name,
                path,
                queryString);
        if (status != null) {
            throw new IOException(
                "SambarRequestDispatcher: forward("
                    + path
                    + ") failed: "
                    + status);
        }
    }

    public void include(ServletRequest request, ServletResponse response)
        throws ServletException, IOException {
        SambarConnection sconn = (SambarConnection) request;
        // Headers are flushed before the included output, so a later forward on the same request
        // hits the header-sent check.
        sconn.sendHttpHeaders();
        String status =
            SambarAPI.include(
                sconn,
                sconn.getRequestHandle(),
                name,
                path,
                queryString);
        if (status != null) {
            throw new IOException(
                "SambarRequestDispatcher: include("
                    + path
                    + ") failed: "
                    + status);
        }
    }
}
