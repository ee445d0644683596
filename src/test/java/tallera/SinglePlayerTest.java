package tallera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import main.java.bingoapp.R;

@RunWith(RobolectricTestRunner.class)
public class SinglePlayerTest {

    @After
    public void closeScreens() {
        Devices.closeAll();
    }

    /**
     * rows is the number of completed lines needed to win: with 1 the first line wins, and with 5
     * four lines do not.
     */
    private GameActivity startGame(int rows) throws Exception {
        BingoActivity menu = Devices.menu("127.0.0.1", Devices.freePort(), "Ann", rows, false);
        menu.findViewById(R.id.buttonSinglePlayer).performClick();
        WaitingPlayersActivity room = Devices.follow(menu, WaitingPlayersActivity.class);
        // In single-player mode the room starts the game at once instead of waiting for players.
        assertTrue(room.isFinishing());
        return Devices.follow(room, GameActivity.class);
    }

    private static int shownImage(GameActivity game, int number) {
        // getCreatedFromResId turns the shown drawable back into its resource id, so it can be
        // compared with R.drawable values.
        return shadowOf(((ImageButton) game.findViewById(number)).getDrawable()).getCreatedFromResId();
    }

    private static int pressedCount(GameActivity game) {
        int pressed = 0;
        // Number buttons use the number itself, 1 to 25, as their view id.
        for (int number = 1; number <= 25; number++) {
            if (!game.findViewById(number).isEnabled()) {
                pressed++;
            }
        }
        return pressed;
    }

    //an A.I press, as simulateAIPressButton hands it to the game
    private static void aiPress(GameActivity game, int number) {
        // The list has the shape of a split relay message: type, sender address and payload.
        game.processMsgFromClient(new ArrayList<>(Arrays.asList("client", "127.0.0.1", "press:" + number)));
    }

    private static String currentPlayerLine(GameActivity game) {
        // The first child of the game layout is the current-player line.
        return ((TextView) ((GridLayout) game.findViewById(R.id.GameLayout)).getChildAt(0)).getText().toString();
    }

    @Test
    public void playerPressesTheAiAnswersAndALineWins() throws Exception {
        GameActivity game = startGame(1);
        assertTrue(currentPlayerLine(game).startsWith("Current player: P1, 127.0.0.1, Ann"));
        assertEquals(R.drawable.ic_7, shownImage(game, 7));

        game.findViewById(7).performClick();
        assertFalse(game.findViewById(7).isEnabled());
        assertEquals(R.drawable.ic_0, shownImage(game, 7));
        // Two disabled buttons: the player's 7 and the one the A.I pressed in reply.
        assertEquals("the A.I answered with a press of its own", 2, pressedCount(game));
        assertEquals("Your turn now! Press your number!", ShadowToast.getTextOfLatestToast());

        //the column that holds 7, finished but for one number
        int[] column = game.bingoBoard[columnOf(game, 7)];
        // last ends as the final still-enabled number in the column, which the player's own click
        // will complete.
        int last = 0;
        for (int number : column) {
            if (game.findViewById(number).isEnabled()) {
                last = number;
            }
        }
        for (int number : column) {
            if (number != last && game.findViewById(number).isEnabled()) {
                aiPress(game, number);
            }
        }
        // Four of the five numbers in the column are pressed, so there is no winner yet.
        assertFalse(currentPlayerLine(game).contains("WINNER"));

        game.findViewById(last).performClick();
        assertEquals("Player 1, Ann had won the game!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(currentPlayerLine(game).endsWith(", WINNER = Ann"));
        for (int number : column) {
            assertEquals(R.drawable.ic_win, shownImage(game, number));
        }
        assertTrue(Devices.playedSound(R.raw.winningsound));
    }

    private static int columnOf(GameActivity game, int number) {
        // The board is indexed [x][y], so the first index picks a column.
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                if (game.bingoBoard[x][y] == number) {
                    return x;
                }
            }
        }
        throw new AssertionError(number);
    }

    @Test
    public void columnsRowsAndBothDiagonalsCountAndALineWithAFreeNumberDoesNot() throws Exception {
        // With 5 lines needed, the four lines built here never produce a winner.
        GameActivity game = startGame(5);
        int[][] board = game.bingoBoard;

        for (int y = 0; y < 4; y++) {
            aiPress(game, board[0][y]);
        }
        // An unfinished line counts for nothing, and its pressed numbers show ic_0 rather than
        // ic_win.
        assertEquals("a column with a free number", 0, game.rowsAchieved);
        assertEquals(R.drawable.ic_0, shownImage(game, board[0][0]));
        aiPress(game, board[0][4]);
        assertEquals("a column", 1, game.rowsAchieved);
        Devices.waitFor("the achievement toast", () -> "Player 1, Ann had achieved 1 already!".equals(ShadowToast.getTextOfLatestToast()));

        // board[0][4] is already pressed, so x from 1 to 4 completes the row y=4.
        for (int x = 1; x < 5; x++) {
            aiPress(game, board[x][4]);
        }
        assertEquals("a row", 2, game.rowsAchieved);
        // board[0][0] and board[4][4] are already pressed, so only x from 1 to 3 is needed.
        for (int x = 1; x < 4; x++) {
            aiPress(game, board[x][x]);
        }
        assertEquals("the diagonal from the top left", 3, game.rowsAchieved);
        aiPress(game, board[1][3]);
        aiPress(game, board[3][1]);
        // The other diagonal is [0][4], [1][3], [2][2], [3][1], [4][0], and [4][0] is still free.
        assertEquals("the other diagonal with a free number", 3, game.rowsAchieved);
        aiPress(game, board[4][0]);
        assertEquals("the diagonal from the top right", 4, game.rowsAchieved);
        assertEquals(R.drawable.ic_win, shownImage(game, board[4][0]));
        Devices.waitFor("the fourth achievement toast", () -> "Player 1, Ann had achieved 4 already!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(currentPlayerLine(game).contains("WINNER"));
    }

    @Test
    public void singlePlayerWithoutAnAddressStartsNoGame() throws Exception {
        // An empty address stands for no network, so single-player shows the Wi-Fi toast.
        BingoActivity menu = Devices.menu("", Devices.freePort(), "Ann", 3, false);
        menu.findViewById(R.id.buttonSinglePlayer).performClick();
        WaitingPlayersActivity room = Devices.follow(menu, WaitingPlayersActivity.class);
        assertEquals("You need to enable Wi-Fi at minimum to play", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(room).getNextStartedActivity());
    }

    @Test
    public void backKeyOffersRestartAndHostMenu() throws Exception {
        GameActivity game = startGame(3);
        // One press first, so that the restarted board can be seen to start with none pressed.
        aiPress(game, 5);
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.buttonRestart)).performClick();
        assertTrue(game.isFinishing());
        GameActivity again = Devices.follow(game, GameActivity.class);
        assertEquals("a new board", 0, pressedCount(again));

        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.buttonHostMenu)).performClick();
        assertTrue(again.isFinishing());
        // Going back to the host menu clears the single-player flag.
        assertFalse(BingoActivity.isSinglePlayerGame);
        Devices.follow(again, BingoActivity.class);
    }
}
