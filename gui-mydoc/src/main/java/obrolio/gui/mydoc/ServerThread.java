/*
 * Serves one client socket on its own thread through a request/response exchange driven by one
 * MydocProtocol instance. It first sends the protocol's opening message as a UTF string and reads
 * one acknowledgement. It then loops: each UTF request goes to the same protocol object, and the
 * reply goes back as an int byte count followed by the UTF-8 bytes. The loop ends when the client
 * closes its side, and the socket is closed on every exit path.
 */
package obrolio.gui.mydoc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server side request/response thread
 *
 */
public class ServerThread extends Thread {

    private Socket socket = null;

    private static final Logger logger = LoggerFactory.getLogger(ServerThread.class);

    public ServerThread(Socket socket) {
        super("Mydoc ServerThread");
        this.socket = socket;
    }

    @Override
    public void run() {
        try (DataOutputStream out = new DataOutputStream(
                socket.getOutputStream());
             DataInputStream in = new DataInputStream(socket.getInputStream());) {

            MydocProtocol protocol = new MydocProtocol();
            // A null input asks the protocol for its opening message, which is sent before any
            // request is read.
            String outStr = protocol.processInput(null);

            out.writeUTF(outStr);
            String inStr = in.readUTF();
            logger.debug("client ack:" + inStr);

            // The loop exits through the EOFException caught below once the client closes the
            // stream.
            while ((inStr = in.readUTF()) != null) {
                logger.debug("client request:" + inStr);
                // The note's HTML goes as its UTF-8 byte length and the bytes, so it may pass
                // 65535 bytes.
                byte[] html = protocol.processInput(inStr).getBytes(StandardCharsets.UTF_8);
                out.writeInt(html.length);
                out.write(html);
            }
        } catch (EOFException e) {
            logger.debug("client closed");
        } catch (IOException e) {
            logger.error("", e);
        } finally {
            // This runs after a normal exit, an EOF or an I/O error, so the client socket is
            // closed in all three cases.
            try {
                socket.close();
            } catch (IOException e) {
                logger.error("closing client socket error", e);
            }
        }
    }
}
