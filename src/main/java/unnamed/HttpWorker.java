/*
 * Runs HTTP requests one at a time on a background thread that the constructor starts. enqueue
 * gives each Request an id, appends it to a FIFO queue under this object's monitor and wakes the
 * worker. run takes requests from the front and calls handleRequest outside the lock, so callers
 * can keep enqueuing during network I/O. handleRequest optionally POSTs the body as one multipart
 * field, reads the reply and reports to the request's listener through onResult. stop sets a flag
 * and wakes the worker; a request already being handled still finishes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpWorker implements Runnable
{
    /**
     * Read and changed only while holding this object's monitor.
     */
    private Vector             queue = null;
    /**
     * Pre-incremented before use, so the first request gets id 1.
     */
    private int                nextId = 0;
    /**
     * Volatile so the worker sees the flag set by stop even when checking it outside the lock.
     */
    private volatile boolean       stopped = false;
    /**
     * Holds the connection of the request being handled; only the worker thread uses it.
     */
    private HttpConnection         hc = null;

    public HttpWorker()
    {
        queue = new Vector();
        // The worker is live as soon as the constructor returns; call stop to end it.
        Thread workerThread = new Thread(this);
        workerThread.start();
    }

    public final void run()
    {
        while (!stopped)
            {
                Request req = null;
                while (true)
                    {
                        // The queue is rechecked after every wake-up, so a notify that finds it
                        // empty just waits again.
                        synchronized(this)
                            {
                                if (queue.size() != 0)
                                    {
                                        // Grab next request.
                                        req = (Request) queue.elementAt(0);
                                        queue.removeElementAt(0);
                                        // Now, run the request.
                                        break;
                                    }
                                else
                                    {
                                        // There is nothing to do. Wait.
                                        try
                                            {
                                                wait();
                                            } catch (InterruptedException e) {};
                                        // Once stopped, the worker returns here without running
                                        // requests still queued.
                                        if (stopped) return;
                                    }
                            }
                    }
                // Runs outside the synchronized block so network delays never block enqueue.
                handleRequest(req);
            } 
    }

    public final synchronized int enqueue(Request req) throws IOException
    {
        // Assign an ID to the request
        ++nextId;
        req.id = nextId;

        // Put request onto queue.
        queue.addElement(req);

        // Wake up worker thread.
        notify();

        // Return the id for the request.
        return nextId;
    }

    public final void stop()
    {
        // Set before notify so the woken worker sees the flag when it checks after wait.
        stopped = true;
        synchronized(this)
            {
                notify();
            }
    }

    /**
     * Failures are reported to the listener as negative codes: -1 for IOException, -2 for
     * SecurityException, -3 for other exceptions, -4 for any other Throwable.
     */
    private final void handleRequest(Request req)
    {
        String                  url = req.url;
        JsonObject              body = req.body;
        // 0: no response expected, 1: JSON response, 2: raw bytes
        int                     expectedReturn = req.responseType;
        UploadForm              caller = req.listener;        

        OutputStream   os       = null;
        InputStream    is       = null;

        // Open the connection
        try
            {
                hc = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

                // Only requests with a body are sent as POST.
                if (body != null)
                    {
                        // Set up the request properties
                        hc.setRequestMethod(HttpConnection.POST);

                        // The boundary here must match the delimiters written into the body below.
                        // Change them together.
                        hc.setRequestProperty("Content-Type",
                                              "multipart/form-data; charset=utf-8; boundary=" +
                                              ".oO W2e7b3S9e1e0d Oo.");

                        os = hc.openOutputStream();

                        // Compose the request string
                        String bodyString = body.toString();

                        // Layout: opening delimiter, part header, blank line, JSON text, then the
                        // closing delimiter ending in "--".
                        StringBuffer sb = new StringBuffer(512);
                        sb.append("--");
                        sb.append(".oO W2e7b3S9e1e0d Oo.");
                        sb.append("\r\n");
                        sb.append("Content-Disposition: form-data; name=\"request\"");
                        sb.append("\r\n");
                        sb.append( "\r\n" );
                        sb.append(bodyString);
                        sb.append("\r\n");
                        sb.append("--");
                        sb.append(".oO W2e7b3S9e1e0d Oo.");
                        sb.append("--");
                        sb.append("\r\n");

                        String pr = sb.toString();

                        // Write the form data, in the utf-8 that the header names
                        os.write(pr.getBytes("UTF-8"));
                    }

                // The reply body is read only when the request expects a response.
                if (expectedReturn != 0)
                    {
                        is = hc.openInputStream();
                    }

                ByteArrayOutputStream raw = null;
                if (is != null)
                    {
                        raw = new ByteArrayOutputStream(512);
                        int ch;
                        // Copies one byte at a time until end of stream.
                        while ( (ch = is.read()) != -1)
                            {
                                raw.write(ch);
                            }
                    }

                JsonObject jObj = null;
                int respCode = hc.getResponseCode();
                String respStr = hc.getResponseMessage();

                // Non-2xx codes are not errors here; they reach the listener with a null
                // JsonObject.
                if ( (respCode >= 200) && (respCode < 300)
                     && (expectedReturn != 0) )
                    {
                        // A response was expected but nothing came back; this becomes code -3.
                        if ( (raw == null) || (raw.size() <= 0) )
                            throw new Exception("No response from server.");

                        if (expectedReturn == 1)
                            {
                                try
                                    {
                                        // ByteArrayOutputStream.toString decodes with the platform
                                        // default charset.
                                        jObj = new JsonObject(raw.toString());
                                    }
                                catch (CodedException je)
                                    {
                                        throw new Exception("Invalid JSON returned from server.");
                                    }
                            }
                        else if (expectedReturn == 2)
                            {
                                byte[] byteArray = raw.toByteArray();
                                byteArray = null;
                            }
                    }

                // jObj stays null for response types 0 and 2.
                caller.onResult(respCode, respStr, jObj);

            } // try
        catch (IOException ioe)
            {
                // Network I/O failure
                caller.onResult(-1, ioe.getMessage(), null);

            } // catch
        catch (SecurityException se)
            {
                // Connection denied
                caller.onResult(-2, se.getMessage(), null);

            } // catch
        catch (Exception ex)
            {
                // Missing or invalid response, or other error
                caller.onResult(-3, ex.getClass() + " " + ex.getMessage(), null);

            } // catch
        catch (Throwable e)
            {
                // Out of memory
                caller.onResult(-4, "Out of memory!", null);

            } // catch
        finally
            {
                // Each close has its own try, so a failure closing one stream still lets the
                // others close.
                try
                    {
                        if (os != null)
                            os.close();
                    }
                catch (IOException e1) {}

                try
                    {
                        if (is != null)
                            is.close();
                    }
                catch (IOException e1) {}

                try
                    {
                        if (hc != null)
                            hc.close();
                    }
                catch (IOException e1) {}
            } // finally
    }

}
