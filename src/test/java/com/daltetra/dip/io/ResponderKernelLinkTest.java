/*
 * Checks that the server end of the kernel link closes a connection whose first message is not the
 * text it was built with, and still accepts a later connection that sends it.
 */
package com.daltetra.dip.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The server end of the kernel link, against kernels played by the test. */
public class ResponderKernelLinkTest {
    private static void send(Socket s, String text) throws Exception {
        // Frames a message as its UTF-8 byte count, written as a 4-byte big-endian int, followed
        // by the bytes themselves.
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    @Test
    void aConnectionWithAWrongSecretIsDropped() throws Exception {
        try (ResponderKernelLink link = new ResponderKernelLink("s3cret")) {
            int port = link.listen();
            // Both sockets connect first, but the wrong text is sent and answered before the right
            // one, so the link must drop the first connection and keep accepting.
            CompletableFuture<Integer> kernels = CompletableFuture.supplyAsync(() -> {
                try (Socket intruder = new Socket(InetAddress.getLoopbackAddress(), port);
                     Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    send(intruder, "guess");
                    // Returns -1 at end of stream, which happens once the link has closed this
                    // socket.
                    int read = intruder.getInputStream().read();
                    send(s, "s3cret");
                    return read;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            link.waitForConnection(10000, () -> true);
            assertEquals(-1, kernels.get(10, TimeUnit.SECONDS));
        }
    }
}
