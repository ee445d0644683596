package tallera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import main.java.bingoapp.R;

/**
 * The app and a device played by the test share this machine's ports: the app listens on its port,
 * and the test sends what the app sends to the other device to another port, where the test's device
 * listens on 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class LanTest {
    /**
     * A key-down event for the back key, passed both to onKeyDown and to dispatchKeyEvent.
     */
    static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    static final String LIST = "[host player,\nP1:127.0.0.2:Hal, P2:127.0.0.1:Bob]";

    /**
     * The current test's waiting screen, read by the helpers and by the tests.
     */
    WaitingPlayersActivity room;

    @After
    public void closeScreens() {
        Devices.closeAll();
    }

    private WaitingPlayersActivity open(int port, String name, int button) {
        BingoActivity menu = Devices.menu("127.0.0.1", port, name, 3, false);
        BingoActivity.textHostIP.setText("127.0.0.2");
        menu.findViewById(button).performClick();
        return Devices.follow(menu, WaitingPlayersActivity.class);
    }

    /** Host game, a player pings, Start game: the host's game, sending to the client's port. */
    private GameActivity hostGame(int port, Devices.Peer client, int clientPort) {
        room = open(port, "Ann", R.id.buttonHostGame);
        // From here the app sends to the client's listener.
        BingoActivity.port = clientPort;
        client.send("127.0.0.1", port, "client~127.0.0.2~ping:Bob");
        assertTrue(client.expect("[").endsWith("~[host player,\nP1:127.0.0.1:Ann, P2:127.0.0.2:Bob]"));
        assertEquals(View.VISIBLE, room.buttonStartGame.getVisibility());
        // Lets earlier sends finish so that the counter read next is steady.
        Devices.idle(300);
        String pending = String.valueOf(WaitingPlayersActivity.nrOfMessagesToSend);
        room.buttonStartGame.performClick();
        // The counter is read as a string on both sides of the click, and the test expects the
        // click to leave it unchanged.
        assertEquals("a send is counted done while the main thread waits", pending, String.valueOf(WaitingPlayersActivity.nrOfMessagesToSend));
        assertEquals("host~127.0.0.1~startGame:3", client.expect("startGame"));
        // The game screen listens on BingoActivity.port when it is created, so the app's own port
        // is restored just for the follow, then switched back for the game's sends.
        BingoActivity.port = port;
        GameActivity game = Devices.follow(room, GameActivity.class);
        BingoActivity.port = clientPort;
        return game;
    }

    /** Join game with the host's device at 127.0.0.2; the host's list and startGame follow. */
    private GameActivity clientGame(int port, Devices.Peer host, int rows) throws Exception {
        // The peer stops listening and from then on only sends to the app as the host.
        host.close();
        host.send("127.0.0.1", port, "host~127.0.0.2~" + LIST);
        // Waits for the host's list to arrive on the background listener and reach the list view.
        Devices.waitFor("the host's list", () -> room.listViewPlayers.getCount() == 2);
        assertEquals("host player,\nP1:127.0.0.2:Hal", room.listViewPlayers.getItemAtPosition(0));
        assertEquals("P2:127.0.0.1:Bob", room.listViewPlayers.getItemAtPosition(1));
        // The row count in startGame is expected to become both the menu's and the game's rows to
        // win.
        host.send("127.0.0.1", port, "host~127.0.0.2~startGame:" + rows);
        // The waiting screen finishing shows that it has started the game screen.
        Devices.waitFor("the game to start", room::isFinishing);
        return Devices.follow(room, GameActivity.class);
    }

    private GameActivity joinedGame(int port, Devices.Peer host) throws Exception {
        host.listen(port);
        room = open(port, "Bob", R.id.buttonJoinGame);
        host.expect("ping");
        return clientGame(port, host, 3);
    }

    /**
     * The first child of the game grid is the text line that names the current player.
     */
    private static String currentPlayerLine(GameActivity game) {
        return ((TextView) ((GridLayout) game.findViewById(R.id.GameLayout)).getChildAt(0)).getText().toString();
    }

    @Test
    public void hostListsAPingingPlayerAndStartGameStartsTheGame() throws Exception {
        int clientPort = Devices.freePort();
        try (Devices.Peer client = new Devices.Peer("127.0.0.2").listen(clientPort)) {
            GameActivity game = hostGame(Devices.freePort(), client, clientPort);
            assertEquals(2, room.listViewPlayers.getCount());
            assertFalse(room.buttonStartGame.isEnabled());
            assertTrue(currentPlayerLine(game).startsWith("Current player: P1, 127.0.0.1, Ann"));
            assertEquals(3, game.rowsToWin);
        }
    }

    @Test
    public void clientPingsFollowsTheHostsListAndStartsWithItsRows() throws Exception {
        int port = Devices.freePort();
        Devices.Peer host = new Devices.Peer("127.0.0.2").listen(port);
        room = open(port, "Bob", R.id.buttonJoinGame);
        // Until the host answers, the list shows a single placeholder row.
        assertEquals("connecting host...", room.listViewPlayers.getItemAtPosition(0));
        assertEquals("client~127.0.0.1~ping:Bob", host.expect("ping"));
        room.buttonResync.performClick();
        assertEquals("Re-sync sends the ping again", "client~127.0.0.1~ping:Bob", host.expect("ping"));

        GameActivity game = clientGame(port, host, 4);
        assertEquals(4, BingoActivity.rowsToWin);
        assertEquals(4, game.rowsToWin);
        // Index 0 is expected to hold the host's address and index 1 the joining player's name.
        assertEquals("127.0.0.2", game.myIPAddressesList.get(0));
        assertEquals("Bob", game.myNameList.get(1));
    }

    /**
     * Checks turn order on the host: a press from the client is ignored while index 0 has the
     * turn, the host's own press passes the turn to index 1, and the client's press then passes it
     * back to 0. Then sends that fail while the client is away are resent by Re-sync once it
     * listens again, and the send threads end.
     */
    @Test
    public void hostAcceptsAPressOnlyFromTheCurrentPlayerAndPassesTheTurn() throws Exception {
        int port = Devices.freePort();
        int clientPort = Devices.freePort();
        long poolThreads = Devices.poolThreads();
        try (Devices.Peer client = new Devices.Peer("127.0.0.2").listen(clientPort)) {
            GameActivity game = hostGame(port, client, clientPort);
            // Board values double as the view ids of their buttons, so findViewById(number) finds
            // the button for that number.
            int hostsNumber = game.bingoBoard[0][0];
            int clientsNumber = game.bingoBoard[1][1];

            client.send("127.0.0.1", port, "client~127.0.0.2~press:" + clientsNumber);
            Devices.idle(1000);
            // The button stays enabled because the host did not act on the early press.
            assertTrue("not the client's turn yet", game.findViewById(clientsNumber).isEnabled());

            game.findViewById(hostsNumber).performClick();
            assertFalse(game.findViewById(hostsNumber).isEnabled());
            assertEquals("host~127.0.0.1~press:" + hostsNumber, client.expect("press"));
            assertEquals("host~127.0.0.1~currentPlayerIndex:1", client.expect("currentPlayerIndex"));
            assertEquals("Player 2:Bob's turn!", ShadowToast.getTextOfLatestToast());

            client.send("127.0.0.1", port, "client~127.0.0.2~press:" + clientsNumber);
            Devices.waitFor("the client's press", () -> !game.findViewById(clientsNumber).isEnabled());
            assertEquals("host~127.0.0.1~press:" + clientsNumber, client.expect("press"));
            assertEquals("host~127.0.0.1~currentPlayerIndex:0", client.expect("currentPlayerIndex"));

            client.close();
            // The host's next press goes out while nothing listens at the client's port, so that
            // send fails.
            Devices.waitFor("the client to stop listening", () -> Devices.refuses("127.0.0.2", clientPort));
            int hostsNext = game.bingoBoard[2][2];
            game.findViewById(hostsNext).performClick();
            Devices.idle(500);
            client.listen(clientPort);
            game.buttonResync.performClick();
            // The two resent messages may arrive in either order, so each expect("") takes the
            // next one and they are compared as a set.
            Set<String> resent = new HashSet<>(Arrays.asList(client.expect(""), client.expect("")));
            assertEquals("Re-sync sends again what did not arrive",
                    new HashSet<>(Arrays.asList("host~127.0.0.1~press:" + hostsNext, "host~127.0.0.1~currentPlayerIndex:1")), resent);
            Devices.idle(1000);
            // After a second with nothing more received, the test concludes that messages already
            // delivered were not sent again.
            assertTrue("and nothing that did", client.received.isEmpty());
            // The baseline taken at the start lets the test check that the pools made for sends
            // end.
            Devices.waitFor("the sends' thread pools to end", () -> Devices.poolThreads() <= poolThreads);
        }
    }

    /**
     * Joins as Bob, who is P2 at index 1 in LIST, so currentPlayerIndex:1 gives him the turn. His
     * press goes to the host's listener, the host's press disables that number's button, and
     * endGame names Hal as the winner, shows the toast and plays the losing sound. The back key
     * then finishes the client's game with no dialog.
     */
    @Test
    public void clientPressesInItsTurnMarksTheHostsPressesAndShowsTheWinner() throws Exception {
        int port = Devices.freePort();
        int hostPort = Devices.freePort();
        Devices.Peer host = new Devices.Peer("127.0.0.2");
        GameActivity game = joinedGame(port, host);
        try (Devices.Peer hostListening = new Devices.Peer("127.0.0.2").listen(hostPort)) {
            // The app's sends now go to the peer listening at hostPort.
            BingoActivity.port = hostPort;
            host.send("127.0.0.1", port, "host~127.0.0.2~currentPlayerIndex:1");
            Devices.waitFor("the client's turn", () -> "Your turn now! Press your number!".equals(ShadowToast.getTextOfLatestToast()));

            int clientsNumber = game.bingoBoard[3][3];
            game.findViewById(clientsNumber).performClick();
            assertEquals("client~127.0.0.1~press:" + clientsNumber, hostListening.expect("press"));

            int hostsNumber = game.bingoBoard[4][4];
            host.send("127.0.0.1", port, "host~127.0.0.2~press:" + hostsNumber);
            Devices.waitFor("the host's press", () -> !game.findViewById(hostsNumber).isEnabled());

            host.send("127.0.0.1", port, "host~127.0.0.2~endGame:0:Hal");
            Devices.waitFor("the winner", () -> currentPlayerLine(game).endsWith(", WINNER = Hal"));
            assertEquals("Player 1, Hal had won the game!!!", ShadowToast.getTextOfLatestToast());
            assertTrue(Devices.playedSound(R.raw.losingsound));

            game.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
            assertTrue("a client just leaves", game.isFinishing());
            assertEquals(null, ShadowDialog.getLatestDialog());
        }
    }

    /**
     * On the host, the back key opens a dialog. Its Restart button sends startGame with no row
     * count and opens a new game screen; its Host Menu button sends stopGame and returns to the
     * menu.
     */
    @Test
    public void hostsRestartAndHostMenuAreSentToTheClients() throws Exception {
        int port = Devices.freePort();
        int clientPort = Devices.freePort();
        try (Devices.Peer client = new Devices.Peer("127.0.0.2").listen(clientPort)) {
            GameActivity game = hostGame(port, client, clientPort);
            Devices.idle(1000);
            String pending = String.valueOf(GameActivity.nrOfMessagesToSend);
            game.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
            ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.buttonRestart)).performClick();
            // As in hostGame, the test expects the click to leave the pending-send counter
            // unchanged.
            assertEquals("a send is counted done while the main thread waits", pending, String.valueOf(GameActivity.nrOfMessagesToSend));
            assertEquals("host~127.0.0.1~startGame", client.expect("startGame"));
            BingoActivity.port = port;
            GameActivity again = Devices.follow(game, GameActivity.class);
            BingoActivity.port = clientPort;

            again.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
            ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.buttonHostMenu)).performClick();
            assertEquals("host~127.0.0.1~stopGame", client.expect("stopGame"));
            Devices.follow(again, BingoActivity.class);
        }
    }

    /**
     * A startGame with no row count during a game restarts it with a toast, and stopGame closes
     * the game and opens the menu again.
     */
    @Test
    public void clientFollowsTheHostsRestartAndStopAndLeavesWithTheBackKey() throws Exception {
        int port = Devices.freePort();
        Devices.Peer host = new Devices.Peer("127.0.0.2");
        GameActivity game = joinedGame(port, host);

        host.send("127.0.0.1", port, "host~127.0.0.2~startGame");
        Devices.waitFor("the restart", game::isFinishing);
        assertEquals("Host restarted game!", ShadowToast.getTextOfLatestToast());
        GameActivity again = Devices.follow(game, GameActivity.class);

        host.send("127.0.0.1", port, "host~127.0.0.2~stopGame");
        Devices.waitFor("the stop", again::isFinishing);
        Devices.follow(again, BingoActivity.class);
        assertFalse(BingoActivity.isSinglePlayerGame);
    }

    /**
     * A host room left with the back key must free its port, shown by a second room on the same
     * port receiving a ping.
     */
    @Test
    public void aWaitingRoomLeftWithTheBackKeyFreesThePortForTheNextOne() throws Exception {
        int port = Devices.freePort();
        WaitingPlayersActivity first = open(port, "Ann", R.id.buttonHostGame);
        Devices.idle(500);
        first.dispatchKeyEvent(BACK);
        // The key-up event is sent as well, since the back key is dispatched as a down and up
        // pair.
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(first.isFinishing());

        room = open(port, "Ann", R.id.buttonHostGame);
        new Devices.Peer("127.0.0.2").send("127.0.0.1", port, "client~127.0.0.2~ping:Bob");
        Devices.waitFor("the player in the new room", () -> room.listViewPlayers.getCount() == 2);
        assertEquals("P2:127.0.0.2:Bob", room.listViewPlayers.getItemAtPosition(1));
    }

    /**
     * Drives the lifecycle through a controller: the room is expected to stop listening when
     * stopped and to listen again when started and resumed.
     */
    @Test
    public void aStoppedWaitingRoomFreesItsPortAndListensAgainWhenItStarts() throws Exception {
        int port = Devices.freePort();
        BingoActivity menu = Devices.menu("127.0.0.1", port, "Ann", 3, false);
        menu.findViewById(R.id.buttonHostGame).performClick();
        ActivityController<WaitingPlayersActivity> screen =
                Robolectric.buildActivity(WaitingPlayersActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        room = screen.get();
        // Added to the list by hand, since this screen is not opened through follow, so that
        // closeAll still releases it.
        Devices.opened.add(room);
        Devices.waitFor("the room to listen", () -> !Devices.refuses("127.0.0.1", port));
        screen.pause().stop();
        Devices.waitFor("the stopped room to let go of its port", () -> Devices.refuses("127.0.0.1", port));

        screen.start().resume();
        new Devices.Peer("127.0.0.2").send("127.0.0.1", port, "client~127.0.0.2~ping:Bob");
        Devices.waitFor("the player in the started room", () -> room.listViewPlayers.getCount() == 2);
    }
}
