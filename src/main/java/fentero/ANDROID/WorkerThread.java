/*
 * Serves HTTP requests on one server connection on its own thread, handing each request to
 * HttpService until the thread is interrupted or the connection closes; the connection is shut
 * down on every exit path.
 */
package fentero.ANDROID;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpService;

class WorkerThread extends Thread {

    private final HttpService httpService;
    private final HttpServerConnection conn;

    public WorkerThread(
            final HttpService httpService,
            final HttpServerConnection conn) {
        super();
        this.httpService = httpService;
        this.conn = conn;
    }

    @Override
    public void run() {
    	System.out.println("New connection thread");
        // One context for the connection's lifetime, so all requests on it share attributes; null
        // means no parent context.
        BasicHttpContext context = new BasicHttpContext(null);
        try {
            // Thread.interrupted() clears the interrupt flag, so the loop stops after the current
            // request without keeping the flag set.
            while (!Thread.interrupted() && this.conn.isOpen()) {
                this.httpService.handleRequest(this.conn, context);
            }
        } catch (ConnectionClosedException e) {
            System.err.println("Client closed connection");
        } catch (IOException e) {
            System.err.println("I/O error: " + e.getMessage());
        } catch (HttpException e) {
            System.err.println("Unrecoverable HTTP protocol violation: " + e.getMessage());
        } finally {
            try {
                // Errors here are ignored because the thread is ending anyway.
                this.conn.shutdown();
            } catch (IOException ignore) {}
        }
    }

}
