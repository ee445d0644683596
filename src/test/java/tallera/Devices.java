/*
 * Test helpers that stand in for the Android launcher and for a second device. menu builds the
 * menu screen with given settings and records every sound the shadowed MediaPlayer is given.
 * follow opens the screen a previous one started and remembers it so that closeAll can release its
 * sockets and timers. waitFor and idle let background socket threads and main-looper tasks run
 * while the test waits. Peer talks the app's wire format over plain sockets: when listening, it
 * acknowledges each connection and then reads one UTF message; when sending, it writes one UTF
 * message and reads the acknowledgement.
 */
package tallera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import main.java.bingoapp.R;

/** Test helpers: the app's screens as the app joins them, the main looper, sounds, and another device played with plain sockets. */
class Devices {
    /**
     * Filled by follow and emptied by closeAll; tests must call closeAll after each test, or
     * another test's sockets would still hold their ports.
     */
    static final List<Activity> opened = new ArrayList<>();
    /**
     * Every data source that a MediaPlayer was asked to play since the last call to menu.
     */
    static final List<DataSource> played = new ArrayList<>();

    /**
     * Binding port 0 makes the system pick an unused port; the socket is closed so that the test
     * can bind the number itself.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The menu as the launcher opens it, filled in for this device. */
    static BingoActivity menu(String ip, int port, String name, int rows, boolean relay) {
        // Reset before the activity is built, because this static field survives from earlier
        // tests and onCreate sets the server mode checkbox from it.
        BingoActivity.isServerModeSelected = false;
        BingoActivity menu = Robolectric.buildActivity(BingoActivity.class).setup().get();
        // Set after setup, so it replaces the address findDeviceIP found; the shown address
        // changes only when a menu button writes it.
        BingoActivity.globalIP = ip;
        ((EditText) menu.findViewById(R.id.editName)).setText(name);
        ((EditText) menu.findViewById(R.id.editPort)).setText(String.valueOf(port));
        ((EditText) menu.findViewById(R.id.editRowsToWin)).setText(String.valueOf(rows));
        ((CheckBox) menu.findViewById(R.id.checkServerMode)).setChecked(relay);
        ((CheckBox) menu.findViewById(R.id.checkSound)).setChecked(true);
        played.clear();
        // Turns each file descriptor into a key built from the resource's offset, so two opens of
        // the same raw resource give equal data sources and playedSound can compare them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // Records each source the app plays and gives it 100 ms duration with no preparation
        // delay, so playback proceeds without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        return menu;
    }

    /** Opens the screen that the given one started, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the next started intent and checks that it targets the expected screen before
        // building that screen from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, intent).setup().get();
        opened.add(next);
        return next;
    }

    /**
     * Builds the data source that the given raw resource would produce under menu's transform; the
     * same offset gives an equal source, so a match means the app played that sound.
     */
    static boolean playedSound(int raw) throws IOException {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(raw);
        DataSource sound = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        return played.contains(sound);
    }

    /** Live threads of the thread pools that the app makes for its sends. */
    static long poolThreads() {
        // Counts live threads with the "pool-" prefix that the default executor thread factory
        // uses; the count covers every pool in the process, so callers compare it against a count
        // taken earlier.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("pool-")).count();
    }

    /** Whether nothing listens at this address and port. */
    static boolean refuses(String address, int port) {
        // Any connection failure, including a refusal, counts as nothing listening.
        try (Socket socket = new Socket(address, port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Checks the condition on the test thread and, between checks, runs the main looper and sleeps
     * 50 ms; after 20 seconds it fails the test with the name of what it was waiting for.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(50);
        }
    }

    /**
     * Runs the main looper before and after sleeping, so tasks that background threads post during
     * the sleep run before the test checks again.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the sockets and timers of every screen that a test opened. */
    static void closeAll() {
        // Only game and waiting screens hold listeners and timers; any other screen in the list is
        // just forgotten.
        for (Activity activity : opened) {
            if (activity instanceof GameActivity) {
                ((GameActivity) activity).closePage();
                ((GameActivity) activity).closeListenerSocket();
            } else if (activity instanceof WaitingPlayersActivity) {
                ((WaitingPlayersActivity) activity).closePage();
                ((WaitingPlayersActivity) activity).closeListenerSocket();
            }
        }
        opened.clear();
        // Gives closing sockets and threads time to finish before the next test binds ports.
        idle(600);
    }

    /** Another device: it listens as the app's listener does and sends as the app's sender does. */
    static class Peer implements Closeable {
        final String address;
        /**
         * A thread-safe queue, because the listening thread adds to it while the test thread polls
         * it.
         */
        final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        private ServerSocket server;
        /**
         * Zero means there is no relay; expect then reads only what the listener received.
         */
        int relayPort;

        Peer(String address) {
            this.address = address;
        }

        Peer listen(int port) throws IOException {
            // Binds to the peer's own loopback address with a backlog of 50, so the peer and the
            // app can listen on the same port number at different addresses.
            server = new ServerSocket(port, 50, InetAddress.getByName(address));
            Thread thread = new Thread(() -> {
                // Each connection gets the acknowledgement first and then one message is read,
                // matching the order in which send writes and reads. Closing the server makes
                // accept throw, which ends the loop.
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        out.writeUTF("acknowledged by:" + address);
                        out.flush();
                        received.add(new DataInputStream(socket.getInputStream()).readUTF());
                    } catch (IOException e) {
                        // closed, or a sender that went away
                    }
                }
            });
            // A daemon thread does not keep the test JVM running after the tests end.
            thread.setDaemon(true);
            thread.start();
            return this;
        }

        /** Sends one message as the app's SenderSocket does, retrying until the other side listens, and returns its answer. */
        String send(String to, int port, String message) {
            // Retries every 100 ms for up to 20 seconds, running the main looper between tries so
            // the app can get its listener up.
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                try (Socket socket = new Socket(to, port)) {
                    new DataOutputStream(socket.getOutputStream()).writeUTF(message);
                    return new DataInputStream(socket.getInputStream()).readUTF();
                } catch (IOException e) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("could not send " + message, e);
                    }
                    idle(100);
                }
            }
        }

        /** Waits for a message with this payload prefix, polling the relay if there is one; drops the others that came before it. */
        String expect(String prefix) {
            // A one-element array lets the lambda hand the matched message back out.
            String[] found = new String[1];
            waitFor(prefix, () -> {
                if (relayPort > 0) {
                    // Asks the relay for this address's queued messages; the reply separates them
                    // with "@", and the empty pieces around the separators are skipped.
                    for (String queued : send("127.0.0.1", relayPort, "client~" + address + "~GetMessages~relay").split("@")) {
                        if (!queued.isEmpty()) {
                            received.add(queued);
                        }
                    }
                }
                String message;
                while ((message = received.poll()) != null) {
                    if (message.split("~")[2].startsWith(prefix)) {
                        found[0] = message;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        @Override
        public void close() throws IOException {
            // The server is null when listen was never called.
            if (server != null) {
                server.close();
            }
        }
    }
}
