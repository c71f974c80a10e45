package com.daltetra.dip.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** The server end of the kernel link, against a kernel played by the test. */
public class ResponderKernelLinkTest {
    private static void send(Socket s, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    private static String receive(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    @Test
    void onlyTheKernelWithTheSecretIsServedAndItsErrorsAreRaised() throws Exception {
        try (ResponderKernelLink link = new ResponderKernelLink("s3cret")) {
            int port = link.listen();
            CompletableFuture<String> kernel = CompletableFuture.supplyAsync(() -> {
                try (Socket intruder = new Socket(InetAddress.getLoopbackAddress(), port);
                     Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    send(intruder, "guess");
                    assertEquals(-1, intruder.getInputStream().read());
                    send(s, "s3cret");
                    String first = receive(s);
                    send(s, "{\"ok\": true, \"response\": {\"ok\": true, \"reason\": \"fine\"}}");
                    receive(s);
                    send(s, "{\"ok\": false, \"errorType\": \"KeyError\", \"message\": \"'x'\", \"traceback\": \"line 1\"}");
                    return first;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            link.waitForConnection(10000, () -> true);
            JsonObject request = new JsonObject();
            request.addProperty("q", 1);
            SimpleReply reply = link.execute(request, SimpleReply.class, "Failed");
            assertEquals("fine", reply.reason);
            SocketBlockLinkKernelException e = assertThrows(SocketBlockLinkKernelException.class,
                    () -> link.execute(request, SimpleReply.class, "Failed to run"));
            assertTrue(e.getMessage().startsWith("Failed to run: KeyError: 'x'"), e.getMessage());
            assertEquals("{\"q\":1}", kernel.get());
        }
    }

    static class SimpleReply {
        boolean ok;
        String reason;
    }
}
