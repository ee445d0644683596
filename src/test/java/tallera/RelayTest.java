package tallera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import main.java.bingoapp.R;
import relay.RelayServer;

/** Server mode: the app reaches the relay stand-in on this machine through its relay names (the hosts file in the surefire settings). */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    RelayServer relay;
    Devices.Peer other = new Devices.Peer("127.0.0.2");

    @Before
    public void startRelay() throws Exception {
        relay = new RelayServer(88).start();
        // Points the peer at the same relay port the test relay listens on.
        other.relayPort = 88;
    }

    @After
    public void stopRelay() throws Exception {
        Devices.closeAll();
        // a timer run that was already sleeping before its GetMessages still polls once: let it reach this relay, not the next test's
        Devices.idle(1500);
        // Closed only after the idle wait, so the late poll still finds this relay open.
        relay.close();
    }

    private WaitingPlayersActivity open(String name, int button) throws Exception {
        BingoActivity menu = Devices.menu("127.0.0.1", Devices.freePort(), name, 3, true);
        // The host address is set to the peer's address after the menu is built.
        BingoActivity.textHostIP.setText("127.0.0.2");
        menu.findViewById(button).performClick();
        return Devices.follow(menu, WaitingPlayersActivity.class);
    }

    private WaitingPlayersActivity hostRoomWithAPlayer() throws Exception {
        WaitingPlayersActivity room = open("Ann", R.id.buttonHostGame);
        // Waits until the relay's IamHost handling has stored Ann under the app's address.
        Devices.waitFor("IamHost", () -> "Ann".equals(relay.hosts().get("127.0.0.1")));
        other.send("127.0.0.1", 88, "client~127.0.0.2~ping:Bob~127.0.0.1");
        // The host answers the ping with its player list, Ann as P1 and Bob as P2.
        assertEquals("host~127.0.0.1~[host player,\nP1:127.0.0.1:Ann, P2:127.0.0.2:Bob]", other.expect("["));
        return room;
    }

    @Test
    public void hostRegistersGetsAPingAndSendsItsListThroughTheRelay() throws Exception {
        WaitingPlayersActivity room = hostRoomWithAPlayer();
        assertEquals(2, room.listViewPlayers.getCount());

        room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Leaving the room sends StopHosting, which drops the app's address from the relay's
        // hosts.
        Devices.waitFor("StopHosting", () -> relay.hosts().isEmpty());
    }

    @Test
    public void clientJoinsThroughTheRelayAndStartsOnStartGame() throws Exception {
        WaitingPlayersActivity room = open("Bob", R.id.buttonJoinGame);
        assertEquals("client~127.0.0.1~ping:Bob", other.expect("ping"));
        other.send("127.0.0.1", 88, "host~127.0.0.2~" + LanTest.LIST + "~127.0.0.1");
        // The 2 here reaches the game as rowsToWin, as the last assertion checks.
        other.send("127.0.0.1", 88, "host~127.0.0.2~startGame:2~127.0.0.1");
        Devices.waitFor("the game to start", room::isFinishing);
        // The list from LanTest puts the joining player second.
        assertEquals("P2:127.0.0.1:Bob", room.listViewPlayers.getItemAtPosition(1));
        assertEquals(2, Devices.follow(room, GameActivity.class).rowsToWin);
    }

    @Test
    public void aGameThroughTheRelayPassesTheHostsPressToTheClient() throws Exception {
        WaitingPlayersActivity room = hostRoomWithAPlayer();
        room.buttonStartGame.performClick();
        // The 3 is the rows value passed to the menu in open.
        assertEquals("host~127.0.0.1~startGame:3", other.expect("startGame"));
        GameActivity game = Devices.follow(room, GameActivity.class);
        assertEquals("host~127.0.0.1~currentPlayerIndex:0", other.expect("currentPlayerIndex"));

        int number = game.bingoBoard[2][2];
        game.findViewById(number).performClick();
        assertFalse(game.findViewById(number).isEnabled());
        // The host's own press is forwarded to the peer, and then the turn passes to player index
        // 1.
        assertEquals("host~127.0.0.1~press:" + number, other.expect("press"));
        assertEquals("host~127.0.0.1~currentPlayerIndex:1", other.expect("currentPlayerIndex"));
    }

    @Test
    public void hostAnswersPingHostWithItsAddressAndName() throws Exception {
        open("Ann", R.id.buttonHostGame);
        other.send("127.0.0.1", 88, "client~127.0.0.2~PingHost:127.0.0.2~127.0.0.1");
        // The answer carries the host's address and name joined by '-'.
        assertEquals("host~127.0.0.1~HostResponse:127.0.0.1-Ann", other.expect("HostResponse"));
        assertTrue(relay.hosts().containsKey("127.0.0.1"));
    }
}
