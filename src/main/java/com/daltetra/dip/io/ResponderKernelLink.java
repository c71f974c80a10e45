/*
 * listen binds a loopback socket on a free port; waitForConnection polls accept until a client
 * sends the secret, keeps that socket's streams and closes the listener. execute then writes each
 * request as one block, reads one block back and unwraps the envelope, holding ioLock so that
 * exchanges never interleave. close may run on any thread; the volatile closed flag and socket let
 * waiting and executing code notice it. Requests go through a Gson derived from the node's,
 * rebuilt when the node's instance changes.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

/**
 * The server end of the link to one kernel. It listens on the loopback; the kernel connects and
 * sends the secret as its first block. A block is a 4-byte big-endian length and that many bytes
 * of UTF-8 JSON. Each request gets one reply, the envelope {"ok": true, "response": ...} or
 * {"ok": false, "errorType": ..., "message": ..., "traceback": ...}.
 */
public class ResponderKernelLink implements Closeable {
    /**
     * A client that connects but sends no secret is dropped after this long, so it cannot hold up
     * the accept loop indefinitely.
     */
    private static final int SECRET_READ_TIMEOUT_MS = 10000;
    /**
     * accept wakes this often so the loop can check closed, childAlive and the deadline.
     */
    private static final int ACCEPT_POLL_MS = 200;

    private final String secret;
    /**
     * Guards the streams, the socket and each request and reply exchange; close does not take it,
     * so close can break an exchange that is blocked on a read.
     */
    private final Object ioLock = new Object();
    private ServerSocket serverSocket;
    private volatile Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private volatile boolean closed;

    /**
     * The cached request Gson and the node Gson it was built from, both guarded by the class lock
     * of requestGson().
     */
    private static Gson baseGson;
    private static Gson requestGson;

    public ResponderKernelLink(String secret) {
        this.secret = secret;
    }

    public String getSecret() {
        return secret;
    }

    /** Opens the listening socket (once) and returns its port. */
    public synchronized int listen() throws IOException {
        if (closed) {
            throw new SocketBlockLinkException("Link is closed");
        }
        if (serverSocket == null) {
            serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        }
        return serverSocket.getLocalPort();
    }

    /**
     * Waits for the kernel to connect with the secret. Connections with a wrong secret are
     * dropped. Gives up when childAlive turns false or after timeoutMs.
     */
    public void waitForConnection(long timeoutMs, BooleanSupplier childAlive) throws SocketBlockLinkException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            ServerSocket ss;
            synchronized (this) {
                ss = serverSocket;
            }
            if (ss == null) {
                throw new SocketBlockLinkException("Link is not listening");
            }
            ss.setSoTimeout(ACCEPT_POLL_MS);
            while (true) {
                if (closed) {
                    throw new SocketBlockLinkException("Link closed while waiting for the kernel to connect");
                }
                Socket s;
                try {
                    // If close runs meanwhile, closing ss makes accept fail with an IOException,
                    // which is reported below as a failed accept.
                    s = ss.accept();
                } catch (SocketTimeoutException e) {
                    // The child check comes first, so a kernel that exited is reported as such
                    // even after the deadline has passed.
                    if (!childAlive.getAsBoolean()) {
                        throw new SocketBlockLinkException("Kernel process exited before connecting to the server");
                    }
                    if (System.currentTimeMillis() > deadline) {
                        throw new SocketBlockLinkException("Kernel did not connect to the server within " + timeoutMs + " ms");
                    }
                    continue;
                }
                if (authenticate(s)) {
                    synchronized (ioLock) {
                        // The read timeout used for the secret is lifted so a request can wait as
                        // long as the kernel takes to reply; no-delay sends small blocks at once.
                        s.setSoTimeout(0);
                        s.setTcpNoDelay(true);
                        in = new DataInputStream(s.getInputStream());
                        out = new DataOutputStream(s.getOutputStream());
                        // socket is set last, so execute, which tests socket under the same lock,
                        // never sees the streams half set up.
                        socket = s;
                    }
                    closeServerSocket();
                    // close may have run before socket was set and so missed s; it is closed here
                    // instead.
                    if (closed) {
                        s.close();
                        throw new SocketBlockLinkException("Link closed while waiting for the kernel to connect");
                    }
                    return;
                }
            }
        } catch (SocketBlockLinkException e) {
            // The link's own errors pass through unchanged; other I/O failures are wrapped below.
            throw e;
        } catch (IOException e) {
            throw new SocketBlockLinkException("Failed to accept the kernel connection: " + e.getMessage(), e);
        }
    }

    private boolean authenticate(Socket s) {
        try {
            s.setSoTimeout(SECRET_READ_TIMEOUT_MS);
            byte[] received = readBlock(new DataInputStream(s.getInputStream()));
            // MessageDigest.isEqual takes a time that does not depend on where the bytes differ;
            // the expected bytes are the secret encoded in UTF-8.
            if (MessageDigest.isEqual(received, secret.getBytes(StandardCharsets.UTF_8))) {
                return true;
            }
            logger.warn("Rejected a kernel connection with a wrong secret");
        } catch (IOException e) {
            logger.warn("Rejected a kernel connection that did not send the secret: " + e.getMessage());
        }
        try {
            s.close();
        } catch (IOException e) {
            // already dropped
        }
        return false;
    }

    /**
     * Sends one request and returns the kernel's response as responseClass. A kernel-side error is
     * a SocketBlockLinkKernelException; a transport failure a SocketBlockLinkException, both with
     * errorMessage first.
     */
    public <T> T execute(Object request, Class<T> responseClass, String errorMessage) throws IOException {
        // Holding ioLock for the whole exchange keeps a reply from being read by another caller.
        synchronized (ioLock) {
            if (closed || socket == null) {
                throw new SocketBlockLinkException(errorMessage + ": the kernel is not connected");
            }
            JsonObject envelope;
            try {
                // The socket has no read timeout, so this waits until the kernel replies or the
                // connection is closed.
                writeBlock(out, requestGson().toJson(request).getBytes(StandardCharsets.UTF_8));
                envelope = JsonParser.parseString(new String(readBlock(in), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (EOFException e) {
                throw new SocketBlockLinkException(errorMessage + ": the kernel closed the connection", e);
            } catch (IOException | RuntimeException e) {
                throw new SocketBlockLinkException(errorMessage + ": " + e, e);
            }
            JsonElement ok = envelope.get("ok");
            // An ok that is missing, is not a primitive or reads false takes the kernel-error path
            // below.
            if (ok != null && ok.isJsonPrimitive() && ok.getAsBoolean()) {
                try {
                    return JSON.parse(envelope.get("response"), responseClass);
                } catch (RuntimeException e) {
                    // A reply that does not convert to responseClass counts as a link failure, not
                    // as a kernel error.
                    throw new SocketBlockLinkException(errorMessage + ": unexpected response from the kernel: " + e.getMessage(), e);
                }
            }
            throw new SocketBlockLinkKernelException(errorMessage, stringOrNull(envelope, "errorType"),
                    stringOrNull(envelope, "message"), stringOrNull(envelope, "traceback"));
        }
    }

    /** Closes the connection, which the kernel sees as the end of its input; can be called from any thread. */
    @Override
    public void close() throws IOException {
        // closed is set first, so any waiting or later caller sees it once the sockets below fail.
        closed = true;
        closeServerSocket();
        Socket s = socket;
        if (s != null) {
            s.close();
        }
    }

    private synchronized void closeServerSocket() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
    }

    private static String stringOrNull(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        // The length is a signed big-endian int; readFully waits for all the bytes and throws
        // EOFException if the stream ends first.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private static void writeBlock(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /**
     * The node's Gson, except that JSON trees in requests keep their null members (a null
     * parameter of a query still reaches the kernel); null fields of the message classes are left
     * out as usual.
     */
    private static synchronized Gson requestGson() {
        Gson g = JSON.gson();
        // JSON.gson() may return a new instance; when it does, the request Gson is rebuilt from
        // it.
        if (g != baseGson) {
            baseGson = g;
            // serializeNulls keeps null members everywhere, and this factory then removes them
            // again from the objects written for com.daltetra. classes: a request whose field a is
            // null and whose JsonObject field b is {"x": null} is written as {"b": {"x": null}}.
            requestGson = g.newBuilder().serializeNulls().registerTypeAdapterFactory(new TypeAdapterFactory() {
                @Override
                public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                    Class<? super T> raw = type.getRawType();
                    if (!raw.getName().startsWith("com.daltetra.") || raw.isEnum() || JsonElement.class.isAssignableFrom(raw)) {
                        return null;
                    }
                    // getDelegateAdapter skips this factory, so the delegate is the adapter Gson
                    // would otherwise use and the wrapper never wraps itself.
                    TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
                    TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
                    return new TypeAdapter<T>() {
                        @Override
                        public void write(JsonWriter out, T value) throws IOException {
                            JsonElement tree = delegate.toJsonTree(value);
                            if (tree.isJsonObject()) {
                                // Only this object's own null members are removed; nested objects
                                // of com.daltetra. classes are cleaned by their own wrapper.
                                tree.getAsJsonObject().entrySet().removeIf(e -> e.getValue().isJsonNull());
                            }
                            elementAdapter.write(out, tree);
                        }

                        @Override
                        public T read(JsonReader in) throws IOException {
                            return delegate.read(in);
                        }
                    };
                }
            }).create();
        }
        return requestGson;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.kernels.link");
}
