// Stand-in for the game's relay server, which is not in the sources: a small program of its own that
// does the relay's work for the app's "server mode". Each connection carries one message (readUTF)
// and gets one answer (writeUTF). A message is <type>~<sender>~<payload>~<destination>:
// - GetMessages: the answer is every message queued for the sender, joined with '@'; they leave the queue.
// - IamHost:<name> and StopHosting:<name>: keep the list of hosts.
// - anything else is queued, without its destination field, for the destination; the answer is empty.
// Start it with: java stubs/relay/RelayServer.java [port]   (88 unless a port is given)
package relay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RelayServer {
    private final ServerSocket serverSocket;
    private final Map<String, List<String>> queues = new HashMap<>();
    private final Map<String, String> hosts = new LinkedHashMap<>();

    public RelayServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 88;
        System.out.println("relay listening on port " + port);
        new RelayServer(port).run();
    }

    public RelayServer start() {
        Thread thread = new Thread(this::run, "relay");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    private void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                String message = new DataInputStream(socket.getInputStream()).readUTF();
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeUTF(handle(message));
                out.flush();
            } catch (IOException e) {
                // closed, or a sender that went away
            }
        }
    }

    synchronized String handle(String message) {
        String[] fields = message.split("~");
        if (fields.length < 4) {
            return "";
        }
        String sender = fields[1];
        String payload = fields[2];
        if (payload.equals("GetMessages")) {
            List<String> queued = queues.remove(sender);
            return queued == null ? "" : String.join("@", queued);
        } else if (payload.startsWith("IamHost:")) {
            hosts.put(sender, payload.substring("IamHost:".length()));
        } else if (payload.startsWith("StopHosting:")) {
            hosts.remove(sender);
        } else {
            String destination = fields[fields.length - 1];
            queues.computeIfAbsent(destination, d -> new ArrayList<>()).add(message.substring(0, message.lastIndexOf('~')));
        }
        return "";
    }

    /** The hosts that said IamHost and not yet StopHosting: address to name. */
    public synchronized Map<String, String> hosts() {
        return new LinkedHashMap<>(hosts);
    }

    public void close() throws IOException {
        serverSocket.close();
    }
}
