/*
 * Talks to the chat server over HttpURLConnection in two ways. connect starts its own daemon
 * thread, which holds one GET open, parses each line through HttpDataWraper and hands object
 * frames to a FrameListener. The channel and open fields are shared with other threads, so
 * disconnect and isOpen can reach that connection. send queues requests and tasks on a shared
 * pool. There, post form-encodes the data, writes it, reads the reply and reports the outcome to
 * the PEXEventHandler.
 */
package com.zoho.wms.common;

import com.zoho.wms.common.exception.WMSCommunicationException;
import com.zoho.wms.common.pex.PEXError;
import com.zoho.wms.common.pex.PEXEvent;
import com.zoho.wms.common.pex.PEXEventHandler;
import com.zoho.wms.common.pex.PEXRequest;
import com.zoho.wms.common.pex.PEXResponse;
import com.zoho.wms.common.pex.PEXTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Connection to the chat server at one base URL. Requests and tasks are form POSTs run on a
 * background thread; the push channel is a long-lived GET whose body carries one JSON frame per
 * line, {"type":n,"msg":{...}}.
 */
public class WmsService {
    public static final int LIVEDESK = 1;

    /**
     * Receives the push channel's state and frames, on the channel's own thread.
     */
    public interface FrameListener {
        void onOpen();

        void onFrame(int type, Hashtable payload);

        void onClose();
    }

    private static final int TIMEOUT = 30000;
    /**
     * One cached pool is shared by every instance. Its daemon threads do not keep the JVM alive,
     * and idle ones are reused for later posts.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "wms-request");
            t.setDaemon(true);
            return t;
        }
    });

    private final String baseurl;
    /**
     * Written by the reader thread and read by disconnect on another thread, hence volatile. It is
     * null while no channel is connecting or open.
     */
    private volatile HttpURLConnection channel;
    private volatile boolean open = false;

    public WmsService(String baseurl) {
        this.baseurl = baseurl;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Opens the push channel at path (relative to the base URL, with its query) on a new thread.
     * The listener hears onOpen once the server accepts, every frame, then onClose.
     */
    public void connect(final String path, final FrameListener listener) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(baseurl + "/" + path).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    // Zero disables the read timeout, so the reader can wait indefinitely between
                    // pushed lines.
                    conn.setReadTimeout(0);
                    // Published before getResponseCode, so a disconnect during the handshake can
                    // already close this connection.
                    channel = conn;
                    // A refused channel skips onOpen but still runs the finally block, so the
                    // listener hears onClose either way.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new WMSCommunicationException("push channel refused: " + conn.getResponseCode());
                    }
                    open = true;
                    listener.onOpen();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Blank lines are skipped, and so are lines that are not JSON objects,
                        // since getObject's null fails the instanceof check.
                        if (line.trim().length() == 0) {
                            continue;
                        }
                        Object frame = HttpDataWraper.getObject(line);
                        if (!(frame instanceof Hashtable)) {
                            continue;
                        }
                        Hashtable table = (Hashtable) frame;
                        Object type = table.get("type");
                        Object msg = table.get("msg");
                        try {
                            // type may arrive as a number or a string: Integer 3 and "3" both give
                            // 3. A missing type becomes "null", and the NumberFormatException
                            // handler drops that frame. A missing or non-object msg is passed on
                            // as an empty Hashtable.
                            listener.onFrame(Integer.parseInt(String.valueOf(type)), msg instanceof Hashtable ? (Hashtable) msg : new Hashtable());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on any exit, including when disconnect closes the stream or readLine
                    // returns null, and resets shared state before onClose.
                    open = false;
                    channel = null;
                    if (conn != null) {
                        conn.disconnect();
                    }
                    listener.onClose();
                }
            }
        }, "wms-channel");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Closes the push channel; the reader thread then reports onClose.
     */
    public void disconnect() {
        // Copied to a local first because the reader thread may null the field between the check
        // and the call.
        HttpURLConnection conn = channel;
        if (conn != null) {
            conn.disconnect();
        }
    }

    public void send(final PEXRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                post(request.getPath(), request.getData(), request.getHeaders(), request.getHandler());
            }
        });
    }

    /**
     * A task goes to taskpath with its type as the "tasktype" field.
     */
    public void send(final PEXTask task, final String taskpath) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Copies the params so that adding tasktype does not alter the task. A param named
                // tasktype is overwritten.
                Hashtable<String, String> data = new Hashtable<String, String>(task.getParams());
                data.put("tasktype", task.getType());
                post(taskpath, data, new Hashtable<String, String>(), task.getHandler());
            }
        });
    }

    private void post(String path, Hashtable data, Hashtable<String, String> headers, PEXEventHandler handler) {
        PEXEvent event = new PEXEvent("POST", path);
        if (handler != null) {
            handler.onBeforeSend(event);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseurl + "/" + path).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            // Builds a form body such as a=x+y&b=1 from {a:"x y", b:1}, encoding as UTF-8. A null
            // data table sends an empty body.
            StringBuilder body = new StringBuilder();
            if (data != null) {
                for (Object entry : data.entrySet()) {
                    Map.Entry e = (Map.Entry) entry;
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                }
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Codes from 400 up carry their body on the error stream, which may be null. The reply
            // is read even when no handler is set.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : read(in);
            if (handler == null) {
                return;
            }
            // Any code but 200, including other 2xx or 3xx codes, is reported as a failure
            // carrying the reply text.
            if (code != HttpURLConnection.HTTP_OK) {
                handler.onFailure(new PEXError("HTTP " + code, text));
                return;
            }
            Hashtable<String, Object> reply = new Hashtable<String, Object>();
            Object parsed = HttpDataWraper.getObject(text);
            // The answer is the parsed JSON when the text parses and the raw text otherwise, so a
            // plain-text body still reaches the handler under d.
            reply.put("d", parsed != null ? parsed : text);
            PEXResponse response = new PEXResponse(reply);
            handler.onProgress(response);
            handler.onSuccess(response);
            handler.onComplete(response, true);
        } catch (SocketTimeoutException e) {
            if (handler != null) {
                handler.onTimeOut(event);
            }
        } catch (Exception e) {
            if (handler != null) {
                handler.onFailure(new PEXError(String.valueOf(e), null));
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Collects all bytes before decoding, so a multi-byte UTF-8 character split across two
     * 4096-byte reads comes out intact. The stream is closed once drained.
     */
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        in.close();
        return bos.toString("UTF-8");
    }
}
