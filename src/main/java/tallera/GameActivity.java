/*
 * Runs one bingo round on a 5x5 board of image buttons numbered 1 to 25, either alone against a
 * simulated opponent or with other devices over TCP sockets, sent directly or through a relay
 * server. The host device keeps the turn order: it applies each press locally, counts finished
 * lines, and broadcasts "press", "currentPlayerIndex", "achieved" and "endGame" messages to the
 * other player addresses, while clients send their own presses and results to the host. Outgoing
 * messages pass through sendMessage, which records them in myMessageQueue for Re-sync and starts a
 * SenderSocket task. Incoming text is queued in stackResponse and handled on the main thread by
 * processResponseRunnable. A Timer keeps polling the relay or restarting the listener, and
 * closePage plus closeListenerSocket must run before any restart.
 */
package tallera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tappx.sdk.android.TappxInterstitial;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import main.java.bingoapp.R;

/**
 * Screen for one game; all networking state lives in fields, so a restart finishes this instance
 * and launches a new one rather than resetting it in place.
 */
public class GameActivity extends Activity {
    /**
     * Slot in myIPAddressesList and myNameList of the player whose turn it is; the host increments
     * it and wraps it in updateCurrentPlayerDisplay, and clients overwrite it from
     * "currentPlayerIndex" messages.
     */
    int currentPlayerIndex;
    /**
     * Sockets of SenderSocket tasks that are still open; synchronized because background tasks add
     * and remove entries while closePage drains the list on the main thread.
     */
    List<Socket> senderSocketStack;
    TappxInterstitial tappxInterstitial;
    /**
     * Number of finished lines (rows, columns and both diagonals together) needed to win; initGame
     * replaces the default with the menu setting.
     */
    int rowsToWin = 3;
    /**
     * Highest line count this player has already announced; an "achieved" message goes out only
     * when a new count is larger than this.
     */
    int rowsAchieved = 0;
    /**
     * Move counter shown in the status text and used by the simulated opponent's win chance; it
     * rises only when a still-enabled button gets marked.
     */
    int numbersPressed = 0;
    boolean isSinglePlayerGame = false;
    String gHostIP;
    /**
     * This device's slot, recorded when a press happens during its own turn, and reported to the
     * host in "achieved" and "endGame" messages.
     */
    int myPlayerIndex = 0;
    Button buttonResync;
    /**
     * Click guard: set on a local click, cleared when a turn update reaches a client or any client
     * message reaches the host, and set again on "endGame" so the board stays frozen.
     */
    boolean buttonPressed = false;

    /**
     * One listener shared by all 25 board buttons.
     */
    View.OnClickListener imageButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the first click is passed on; later taps are dropped until an incoming message
            // clears the flag, so a second press can't start while one is being handled.
            if(!buttonPressed) {
                buttonPressed = true;
                processImageClicked(v, false);
            }
        }
    };

    /**
     * Resends every message that has not been answered yet; entries are
     * "destination@ownIP@port@message" records built by sendMessage.
     */
    View.OnClickListener buttonResyncOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The size is read again on each pass because entries are removed inside the loop.
            for(int i = 0; i < myMessageQueue.size(); i++){
                StringTokenizer tokens = new StringTokenizer(myMessageQueue.get(i),"@");
                ArrayList<String> message = new ArrayList<String>();
                while (tokens.hasMoreTokens())
                    message.add(tokens.nextToken());
                // The four tokens map back to destination, own address, port and message text;
                // passing true for isReSyncSend stops sendMessage from queuing the record a second
                // time.
                sendMessage(
                        message.get(0),
                        message.get(1),
                        Integer.parseInt(message.get(2)),
                        message.get(3),
                        true,
                        true
                );
                // Removing entry i shifts the next entry into position i, so i is stepped back to
                // read it next. Example: with two entries, i=0 sends and removes the first,
                // becomes -1, then 0 again and sends the former second entry.
                myMessageQueue.remove(i);
                i--;
            }
        }
    };

    /**
     * bingoBoard[x][y] holds a number from 1 to 25 that is also the view id of the button showing
     * it, so line checks find buttons with findViewById(number).
     */
    int[][] bingoBoard;
    private String globalIP;
    public boolean isServerMode;
    private Boolean isHost;
    /**
     * Player addresses and names copied from the waiting room in the same order, so one index
     * picks both; the host announces itself as slot 0.
     */
    ArrayList<String> myIPAddressesList;
    ArrayList<String> myNameList;
    /**
     * Records of sent messages still awaiting a reply; SenderSocket removes an entry once its
     * reply arrives, and Re-sync resends whatever remains.
     */
    ArrayList<String> myMessageQueue;
    SenderSocket senderSocket;
    ServerListener serverListener;
    /**
     * Received message strings waiting for processResponseRunnable, consumed oldest first;
     * synchronized because listener and sender threads append to it.
     */
    List<String> stackResponse;
    TimerRunnableListener timerRunnableListener;
    Timer timer;
    ArrayList<String> hosts;
    /**
     * Texts of pending achievement toasts; each run of runPreSleepToast shows and removes the
     * oldest one.
     */
    ArrayList<String> toastMQ;

    /**
     * Lines claimed by the simulated opponent in single-player games; it owns no board, so this
     * counter is its whole state.
     */
    int aiRowsAchieved = 0;
    /**
     * Shows the oldest queued toast on the main thread, where PreSleepToast posts it; with an
     * empty queue it does nothing.
     */
    private final Runnable runPreSleepToast = new Runnable() {

        @Override
        public void run() {
            if(toastMQ.size() > 0) {
                Toast.makeText(getApplicationContext(), toastMQ.get(0), Toast.LENGTH_SHORT).show();
                toastMQ.remove(0);
            }
        }
    };

    /**
     * Frees one slot of the send limit after a SenderSocket task has finished.
     */
    private final Runnable decrementRunnable = new Runnable() {

        @Override
        public void run() {
            nrOfMessagesToSend.decrementAndGet();
            Logger.addRecordToLog("nrOfMessagesToSend: " + nrOfMessagesToSend);
        }
    };
    /**
     * Count of messages started but not finished; static, so it is shared by every instance of
     * this screen, including one opened by a restart.
     */
    static AtomicInteger nrOfMessagesToSend = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tappxInterstitial = new TappxInterstitial(this, "YOUR_TAPPX_KEY");
        // The ad displays itself when loading completes; game setup goes on without waiting for
        // it.
        tappxInterstitial.setAutoShowWhenReady(true);
        tappxInterstitial.loadAd();
        initGame();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(isHost){
                    if(isServerMode){
                        Logger.addRecordToLog("running server mode, sending Stop Hosting");
                        sendMessage(
                                serverModeAddress,
                                BingoActivity.globalIP,
                                serverModePort,
                                "StopHosting:" + BingoActivity.name,
                                false,
                                false
                        );
                    }
                // Both dialog choices tear down this screen's timer and sockets before starting
                // the next activity.
                final Dialog dialog = new Dialog(this);
                dialog.setTitle("Select next option");
                dialog.setContentView(R.layout.dialog_restart);
                Button buttonRestart = dialog.findViewById(R.id.buttonRestart);
                Button buttonHostMenu = dialog.findViewById(R.id.buttonHostMenu);
                buttonRestart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!isSinglePlayerGame){
                            // Clients receiving "startGame" relaunch their own game screen with a
                            // new board; the sleep gives the sender tasks time before closePage
                            // cancels them and closes their sockets.
                            broadCast("startGame");
                            //to allow broadcasting to complete
                            try{
                                int waitTime = 2000;
                                Thread.sleep(waitTime);
                                Logger.addRecordToLog("Thread.sleep(" + waitTime + ")//to allow broadcasting to complete");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // closeListenerSocket releases the listening port so the new GameActivity
                        // instance can bind the same port.
                        closePage();
                        closeListenerSocket();
                        Intent intent = new Intent(GameActivity.this, GameActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

                buttonHostMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!isSinglePlayerGame) {
                            // Clients receiving "stopGame" return to the menu screen as well.
                            broadCast("stopGame");
                            //to allow broadcasting to complete
                            try {
                                int waitTime = 2000;
                                Thread.sleep(waitTime);
                                Logger.addRecordToLog("Thread.sleep(" + waitTime + ")//to allow broadcasting to complete");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        closePage();
                        closeListenerSocket();
                        // Cleared so the menu starts from multiplayer mode again.
                        BingoActivity.isSinglePlayerGame = false;
                        Intent intent = new Intent(GameActivity.this, BingoActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                dialog.show();
            } else {
                closePage();
                closeListenerSocket();
                finish();
            }
        }
        return (event.getKeyCode() == KeyEvent.KEYCODE_BACK);
    }

    /**
     * Builds the game from static state of BingoActivity and WaitingPlayersActivity, so those must
     * be filled before this screen opens; any failure is logged and may leave the screen partly
     * built.
     */
    public void initGame(){
        try{
            toastMQ = new ArrayList<>();
            rowsToWin = BingoActivity.rowsToWin;
            globalIP = BingoActivity.globalIP;
            isServerMode = BingoActivity.isServerModeSelected;
            stackResponse = Collections.synchronizedList(new ArrayList<String>());
            senderSocketStack = Collections.synchronizedList(new ArrayList<Socket>());
            // Starts at 1 so the status text reads "Move nr:1" before the first press.
            numbersPressed = 1;
            isSinglePlayerGame = BingoActivity.isSinglePlayerGame;

            setContentView(R.layout.activity_game);

            // A device counts as host when its own-address text field holds text.
            isHost = BingoActivity.textYourIP != null && BingoActivity.textYourIP.length() > 0;
            myIPAddressesList = new ArrayList<>();
            myNameList = new ArrayList<>();
            // Elements are copied into new lists, so later changes to the waiting-room lists do
            // not reach this game.
            for (int i = 0; i < WaitingPlayersActivity.staticIPList.size(); i++) {
                myIPAddressesList.add(WaitingPlayersActivity.staticIPList.get(i));
            }
            for (int i = 0; i < WaitingPlayersActivity.staticNameList.size(); i++) {
                myNameList.add(WaitingPlayersActivity.staticNameList.get(i));
            }
            if (isHost) {
                currentPlayerIndex = 0;
                // Only the host sets gHostIP; broadCast uses it to skip the host's own address.
                gHostIP = BingoActivity.textYourIP.getText().toString();
            }
            timer = new Timer();
            timerRunnableListener = new TimerRunnableListener();
            // Relay mode polls every 300 ms; direct mode uses 500 ms and creates a listener on the
            // menu's port, which the timer, not this method, starts.
            int timerInterval = 300;
            if (!isServerMode) {
                timerInterval = 500;
                try {
                    serverListener = new ServerListener(BingoActivity.port);
                } catch (IOException e) {
                    Logger.addRecordToLog("Unable to start server listener: " + e.toString());
                }
            }
            // Delay 0 makes the first poll or listener start happen at once.
            timer.schedule(timerRunnableListener, 0, timerInterval);
            Logger.addRecordToLog("timer.schedule(timerRunnableListener, 0, " + timerInterval + ")");

            // initLayout must come first because the turn display writes to the status view it
            // creates as child 0 of the grid.
            initLayout();
            if(isHost) {
                updateCurrentPlayerDisplay(true);
            }
        }catch (Exception e){
            Logger.addRecordToLog("Error on initGame level: " + e.getMessage());
        }
    }

    /**
     * Applies a press that came over the network by finding the button whose id equals the number;
     * passing true skips the turn-owner check and keeps clients from sending the press back to the
     * host.
     */
    private void simulatePressImageButton(int id){
        GridLayout gridLayout = findViewById(R.id.GameLayout);
        processImageClicked(
                gridLayout.findViewById(id),
                true
        );
    }

    /**
     * A column counts when all five of its buttons are disabled, that is, marked; finished columns
     * are repainted with ic_win. Counts are rebuilt from the board on every call, so each finished
     * line counts once per call.
     */
    private int countColumnsDone(){
        int colsAchieved = 0;
        for(int x = 0; x < bingoBoard.length; x++){
            // count column
            boolean isColumnDone = true;
            for(int y = 0; y < bingoBoard[x].length; y++){
                ImageButton imageButton = findViewById(bingoBoard[x][y]);
                if(imageButton.isEnabled()){
                    isColumnDone = false;
                    break;
                }
            }
            if(isColumnDone){
                colsAchieved++;
                for(int y = 0; y < bingoBoard[x].length; y++){
                    ImageButton imageButton = findViewById(bingoBoard[x][y]);
                    String pack = getApplicationContext().getPackageName();
                    // The drawable is looked up by name at run time, relative to this app's
                    // package.
                    int imagetoresourceid = getResources().getIdentifier(pack + ":drawable/ic_win", null , null);
                    imageButton.setImageResource(imagetoresourceid);
                }
            }
        }
        return colsAchieved;
    }

    /**
     * Same check as countColumnsDone along the second board index; a cell can count in both a
     * finished row and a finished column.
     */
    private int countRowsDone(){
        int rowsAchieved = 0;
        for(int y = 0; y < bingoBoard[0].length; y++){
            // count row
            boolean isRowDone = true;
            for(int x = 0; x < bingoBoard.length; x++){
                ImageButton imageButton = findViewById(bingoBoard[x][y]);
                if(imageButton.isEnabled()){
                    isRowDone = false;
                    break;
                }
            }
            if(isRowDone){
                rowsAchieved++;
                for(int x = 0; x < bingoBoard.length; x++) {
                    ImageButton imageButton = findViewById(bingoBoard[x][y]);
                    String pack = getApplicationContext().getPackageName();
                    int imagetoresourceid = getResources().getIdentifier(pack + ":drawable/ic_win", null, null);
                    imageButton.setImageResource(imagetoresourceid);
                }
            }
        }
        return rowsAchieved;
    }

    /**
     * Checks cells [0][0] to [4][4] and returns 0 or 1.
     */
    private int countLeftToRightDiagonal(){
        int rowsAchieved = 0;
        boolean isRowDone = true;
        for(int x = 0; x < bingoBoard.length; x++){
            ImageButton imageButton = findViewById(bingoBoard[x][x]);
            if(imageButton.isEnabled()){
                isRowDone = false;
                break;
            }
        }
        if(isRowDone){
            rowsAchieved++;
            for(int x = 0; x < bingoBoard.length; x++) {
                ImageButton imageButton = findViewById(bingoBoard[x][x]);
                String pack = getApplicationContext().getPackageName();
                int imagetoresourceid = getResources().getIdentifier(pack + ":drawable/ic_win", null , null);
                imageButton.setImageResource(imagetoresourceid);
            }
        }
        return rowsAchieved;
    }

    /**
     * Pairs x with (length - 1) - x, so on a 5x5 board it checks [0][4], [1][3], [2][2], [3][1]
     * and [4][0]; returns 0 or 1.
     */
    private int countRightToLeftDiagonal(){
        int rowsAchieved = 0;
        boolean isRowDone = true;
        int boardBound = bingoBoard.length;
        for(int x = 0; x < boardBound; x++){
            ImageButton imageButton = findViewById(bingoBoard[x][(boardBound - 1) - x]);
            if(imageButton.isEnabled()){
                isRowDone = false;
                break;
            }
        }
        if(isRowDone){
            rowsAchieved++;
            for(int x = 0; x < boardBound; x++) {
                ImageButton imageButton = findViewById(bingoBoard[x][(boardBound - 1) - x]);
                String pack = getApplicationContext().getPackageName();
                int imagetoresourceid = getResources().getIdentifier(pack + ":drawable/ic_win", null , null);
                imageButton.setImageResource(imagetoresourceid);
            }
        }
        return rowsAchieved;
    }

    /**
     * Sums the four line counts and compares the total with rowsToWin. Example: two finished rows
     * plus one diagonal give 3, which wins when rowsToWin is 3. The winning sound plays only if
     * sound is on.
     */
    private boolean checkWinStatus(){
        boolean isWinner = false;
        int rowsAchieved = 0;

        rowsAchieved += countColumnsDone();
        rowsAchieved += countRowsDone();
        rowsAchieved += countLeftToRightDiagonal();
        rowsAchieved += countRightToLeftDiagonal();

        if(rowsAchieved >= rowsToWin){
            isWinner = true;
        }

        if(isWinner){
            if(BingoActivity.soundOn){
                audioPlayer("raw/winningsound.mp3", R.raw.winningsound);
            }
        }

        return isWinner;
    }

    /**
     * Core move step. A press is accepted when the current player's address equals this device's
     * address, or when it is replayed from the network. It marks the button, checks for a win,
     * announces a win or a new line count, forwards the press and, on the host, moves the turn on.
     */
    private void processImageClicked(View view, boolean isSimulated){
        if((myIPAddressesList.get(currentPlayerIndex).compareTo(BingoActivity.globalIP) == 0) || isSimulated) {
            // Record this device's slot only on its own turn, since replayed presses happen during
            // other players' turns.
            if(myIPAddressesList.get(currentPlayerIndex).compareTo(BingoActivity.globalIP) == 0) {
                myPlayerIndex = currentPlayerIndex;
            }
            int id = view.getId();

            //disable the button once pressed
            if(view.isEnabled()){
                view.setEnabled(false);
                view.setBackgroundColor(Color.TRANSPARENT);
                // Counted only on the first marking, so replaying a number that is already marked
                // doesn't advance the move counter.
                numbersPressed++;
            }

            // The marked image is set before the line check so that checkWinStatus can repaint
            // cells of finished lines with ic_win afterwards.
            String pack = getApplicationContext().getPackageName();
            int imagetoresourceid = getResources().getIdentifier(pack + ":drawable/ic_0", null , null);
            ((ImageButton)view).setImageResource(imagetoresourceid);

            boolean isWinner = checkWinStatus();
            if(isWinner){
                // The host reports its win as slot 0 in the form "endGame:index:name"; clients
                // then show the winner and freeze their boards.
                if(isHost){
                    //broadcast winner
                    Toast.makeText(getApplicationContext(), "Player 1, " + BingoActivity.name + " had won the game!!!", Toast.LENGTH_LONG).show();
                    // Child 0 of the grid is the status text view that initLayout inserts before
                    // any button.
                    GridLayout gridLayout = findViewById(R.id.GameLayout);
                    TextView tvCurrentPlayer = (TextView) gridLayout.getChildAt(0);
                    String currentTVStatus = tvCurrentPlayer.getText().toString();
                    tvCurrentPlayer.setText(currentTVStatus + ", WINNER = " + BingoActivity.name);

                    broadCast("endGame:0:" + BingoActivity.name);
                }else{
                    //give the host time to be ready to receive
                    try{
                        // A client waits, then reports its win to the host address entered in the
                        // menu; the host relays it to all clients.
                        int waitTime = 2000;
                        Thread.sleep(waitTime);
                        Logger.addRecordToLog("Thread.sleep(" + waitTime + ")//for host to be ready to recv");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    //send to host winner
                    sendMessage(
                            BingoActivity.textHostIP.getText().toString(),
                            BingoActivity.globalIP,
                            BingoActivity.port,
                            ("endGame" + ":" + myPlayerIndex + ":" + BingoActivity.name),
                            true,
                            false
                    );
                }
            }else{
                // The lines are counted again because checkWinStatus returns only a yes/no result.
                int rowsAchieved = 0;
                rowsAchieved += countColumnsDone();
                rowsAchieved += countRowsDone();
                rowsAchieved += countLeftToRightDiagonal();
                rowsAchieved += countRightToLeftDiagonal();
                // Announce only on an increase. Example: announced count 1, new count 2, so
                // "achieved" with 2 is sent; a new count of 1 sends nothing.
                if(rowsAchieved > this.rowsAchieved){
                    this.rowsAchieved = rowsAchieved;
                    //broadcast achievement status here
                    if(isHost){
                        Logger.addRecordToLog("host achieved status update");
                        // The toast text is queued first; the PreSleepToast task then posts its
                        // display to the main thread.
                        toastMQ.add(
                                "Player " + "1, " + BingoActivity.name + " had achieved " + (this.rowsAchieved) + " already!"
                        );
                        new PreSleepToast().execute();

                        // Format "achieved:index:name:count", read by processMsgFromHost on each
                        // client.
                        broadCast("achieved:0:" + BingoActivity.name + ":" + this.rowsAchieved);
                    }else{
                        //give the host time to be ready to receive
                        try{
                            int waitTime = 2000;
                            Thread.sleep(waitTime);
                            Logger.addRecordToLog("Thread.sleep(" + waitTime + ")//for host to be ready to recv");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        //send to host achievement
                        sendMessage(
                                BingoActivity.textHostIP.getText().toString(),
                                BingoActivity.globalIP,
                                BingoActivity.port,
                                ("achieved" + ":" + myPlayerIndex + ":" + BingoActivity.name + ":" + this.rowsAchieved),
                                true,
                                false
                        );
                    }
                }

                // The host broadcasts every press it applies so all boards stay the same. A client
                // forwards only its own clicks; replayed presses already came from the host.
                if (!isSinglePlayerGame) {
                    if (isHost) {
                        broadCast("press:" + id);
                        //to allow broadcasting to complete
                        try{
                            int waitTime = 2000;
                            Thread.sleep(waitTime);
                            Logger.addRecordToLog("Thread.sleep(" + waitTime + ")//to allow broadcasting to complete");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } else if(!isSimulated) {
                        sendMessage(
                                BingoActivity.textHostIP.getText().toString(),
                                BingoActivity.globalIP,
                                BingoActivity.port,
                                ("press:" + id),
                                true,
                                false
                        );
                    }
                }
                // Only the host advances the turn. updateCurrentPlayerDisplay wraps the index and
                // broadcasts it. Example: with three players, index 2 becomes 3 and wraps to 0.
                if(isHost){
                    currentPlayerIndex++;
                    updateCurrentPlayerDisplay(false);
                }

                // After a human press in single-player mode the simulated opponent moves; its own
                // press is a replayed one, so this does not recurse.
                if(isSinglePlayerGame) {
                    if(!isSimulated) {
                        simulateSingleGame();
                    }
                }
            }
        }
    }

    /**
     * Simulated opponent's turn after a two-second pause. From move 5 on it may claim a line with
     * a chance that grows with moves made. Example: numbersPressed 8 and aiRowsAchieved 0 give
     * winPenalty 0, numerator 3 and chance 3/5 + 0.1 = 0.7. With 20 moves and 3 lines: penalty 1,
     * numerator 5 and chance 1 + 0.25 - 0.05 = 1.2, so any draw succeeds.
     */
    private void simulateSingleGame() {
        try{
            int waitTime = 2000;
            Thread.sleep(waitTime);
            Logger.addRecordToLog("Thread.sleep(" + waitTime + ")//simulate AI thinking");
        }catch (Exception e){
            e.printStackTrace();
        }
        ArrayList<String> simulatedResponse = new ArrayList<>(3);
        // Before move 5 the opponent only presses a number.
        if(numbersPressed >= 5){
            int winPenalty = Math.max(aiRowsAchieved - 2, 0);
            double numerator = numbersPressed - (aiRowsAchieved + 1) * 5 + aiRowsAchieved + winPenalty * 2;
            double winChance = numerator/5. + 0.1*((aiRowsAchieved/2.) + 1) - winPenalty*0.05;
            double val = Math.random();
            Logger.addRecordToLog("val:" + val + ", winProb:" + winChance);
            if(val <= winChance) {
                aiRowsAchieved++;
                // Below rowsToWin it announces the line as slot 1 named "A.I" and still presses a
                // number; reaching rowsToWin ends the game without a press.
                if(aiRowsAchieved < rowsToWin){
                    // The list copies the shape of a parsed network message, [role, sender
                    // address, payload], so the host's normal client-message path handles it.
                    simulatedResponse.add("client");
                    simulatedResponse.add(gHostIP);
                    simulatedResponse.add("achieved:1:A.I:" + aiRowsAchieved);
                    processMsgFromClient(simulatedResponse);

                    //simulate randomized button press
                    simulateAIPressButton();
                }else{
                    simulatedResponse.add("client");
                    simulatedResponse.add(gHostIP);
                    simulatedResponse.add("endGame:1:A.I");
                    processMsgFromClient(simulatedResponse);
                }
            }else {
                simulateAIPressButton();
            }
        }else {
            simulateAIPressButton();
        }
    }

    /**
     * Draws 1 to 25 (Math.random()*25 lies in [0,25), so adding 1 and truncating gives 1..25)
     * until an enabled button turns up, so at least one number must still be unmarked.
     */
    private void simulateAIPressButton(){
        ArrayList<String> simulatedResponse = new ArrayList<>(3);
        simulatedResponse.add("client");
        simulatedResponse.add(gHostIP);

        int buttonNumber = (int)(Math.random()*25 + 1);
        ImageButton ibSelected = findViewById(buttonNumber);
        while(!ibSelected.isEnabled()){
            buttonNumber = (int)(Math.random()*25 + 1);
            ibSelected = findViewById(buttonNumber);
        }
        String msg = "press:" + buttonNumber;
        simulatedResponse.add(msg);
        // Sent down the client-message path, the press is accepted only while the current player's
        // address equals gHostIP, and then runs a full host turn in processImageClicked.
        processMsgFromClient(simulatedResponse);
    }

    /**
     * Builds a new board: clears the resend queue, fills the 5x5 grid with 1 to 25 in random
     * order, then adds the status text, a Re-sync button in multiplayer, and the 25 buttons.
     */
    public void initLayout(){
        if(myMessageQueue != null) {
            myMessageQueue.clear();
        }
        myMessageQueue = new ArrayList<>();
        bingoBoard = new int[5][5];
        int[] tempBoard = new int[25];
        int k = 0;// x5 board
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                boolean isNumberPicked = false;
                // Each draw is kept only if it differs from the k numbers already placed. Example:
                // with 24 placed, only one value is left, so about 25 draws are needed on average.
                for (int l = 0; !isNumberPicked || l == 1000000; l++) {
                    tempBoard[k] = new Random().nextInt(25) + 1;

                    boolean isTempBoardValExists = false;
                    for (int m = 0; m < k; m++) {
                        if(tempBoard[m] == tempBoard[k]) {
                            isTempBoardValExists = true;
                        }
                    }

                    if (!isTempBoardValExists) {
                        bingoBoard[x][y] = tempBoard[k];
                        k++;
                        isNumberPicked = true;
                    }
                }
            }
        }

        // The status view goes in at index 0 across all five columns; other methods read it as
        // getChildAt(0).
        GridLayout gridLayout = findViewById(R.id.GameLayout);
        TextView textView = new TextView(gridLayout.getContext());
        textView.setTextSize(15);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.columnSpec = GridLayout.spec(0,5);
        textView.setLayoutParams(params);
        gridLayout.addView(textView,0);
        // Multiplayer uses seven rows (status, Re-sync, five board rows); single-player has no
        // Re-sync and uses six.
        if(!isSinglePlayerGame) {
            buttonResync = new Button(gridLayout.getContext());buttonResync.setOnClickListener(buttonResyncOnClickListener);
            buttonResync.setText("Re-sync");
            GridLayout.LayoutParams paramsButton = new GridLayout.LayoutParams();
            paramsButton.columnSpec = GridLayout.spec(0, 5);
            paramsButton.setMargins(1,1,1,1);
            buttonResync.setLayoutParams(paramsButton);
            gridLayout.addView(buttonResync, 1);
            gridLayout.setRowCount(7);
        } else {
            gridLayout.setRowCount(6);
        }
        gridLayout.setScrollContainer(true);
        // Screen size sets each button to a fifth of the width and a seventh of the height.
        DisplayMetrics outMetrics = new DisplayMetrics ();
        WindowManager wm = getWindowManager();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int height = outMetrics.heightPixels;
        int width = outMetrics.widthPixels;

        // Cell i reads bingoBoard[i/5][i%5]. Example: i = 7 reads [1][2]; if that holds 13, the
        // button shows drawable ic_13 and gets view id 13.
        for(int i = 0; i < 25; i++) {
            int id = bingoBoard[i/5][i%5];
            String imageName = "ic_"+id;
            String pack = getApplicationContext().getPackageName();
            int imagetoresourceid = getResources().getIdentifier(pack + ":drawable/" + imageName, null , null);

            ImageButton imageButton = new ImageButton(gridLayout.getContext());
            imageButton.setImageResource(imagetoresourceid);
            imageButton.setId(id);
            imageButton.setOnClickListener(imageButtonOnClickListener);
            gridLayout.addView(imageButton);
            GridLayout.LayoutParams paramsImgButton = (GridLayout.LayoutParams) imageButton.getLayoutParams();
            paramsImgButton.columnSpec = GridLayout.spec(0, 1);
            paramsImgButton.width = width/5;
            paramsImgButton.height = (height/7);
            paramsImgButton.topMargin = 0;
            paramsImgButton.bottomMargin = 0;
            paramsImgButton.leftMargin = 0;
            paramsImgButton.rightMargin = 0;
            imageButton.setScrollContainer(true);
            imageButton.setLayoutParams(paramsImgButton);
        }
    }

    /**
     * Plays a raw sound resource through a new MediaPlayer fed from the resource's file descriptor
     * range; it is prepared synchronously and started at once, released on any caught failure, and
     * released by the completion listener when playback ends.
     */
    public void audioPlayer(String path, int raw){
        //set up MediaPlayer
        MediaPlayer mp = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getApplicationContext().getResources().openRawResourceFd(raw);
            long startOffset  = afd.getStartOffset();
            long length = afd.getLength();
            mp.setDataSource(afd.getFileDescriptor(), startOffset, length);
            // The player holds its own reference once setDataSource returns, so the descriptor can
            // be closed here.
            afd.close();
            mp.prepare();
            mp.start();
        } catch (FileNotFoundException e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            mp.release();
        } catch (IllegalArgumentException e) {
            mp.release();
        } catch (IllegalStateException e) {
            mp.release();
        } catch (IOException e) {
            mp.release();
        }

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            };
        });

        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
    }

    /**
     * Shows whose turn it is. On a host in multiplayer it also broadcasts the index; the first
     * call waits 500 ms (1000 ms with the relay) before broadcasting. It ends with a toast for the
     * local player or naming the current one.
     */
    private void updateCurrentPlayerDisplay(boolean isInit){
        // The index only ever grows by one, so equality with the list size is enough to wrap.
        // Example: three players, index 3 becomes 0.
        if(currentPlayerIndex == myIPAddressesList.size()){
            currentPlayerIndex = 0;
        }

        GridLayout gridLayout = findViewById(R.id.GameLayout);
        TextView textView = (TextView) gridLayout.getChildAt(0);
        textView.setText("Current player: P" + (currentPlayerIndex + 1) + ", " + myIPAddressesList.get(currentPlayerIndex) + ", " + myNameList.get(currentPlayerIndex)+"\nMove nr:" + numbersPressed + ", Get " + (rowsToWin) + " lines to win");
        if(isHost && !isSinglePlayerGame) {
            if(isInit){
                //to allow broadcasting to complete
                try{
                    int waitTime = 500;
                    if(isServerMode){
                        waitTime = 1000;
                    }
                    Thread.sleep(waitTime);
                }catch (Exception e){
                    Logger.addRecordToLog(e.toString());
                }
            }
            broadCast("currentPlayerIndex:" + (currentPlayerIndex));
        }
        // The turn belongs to this device when the current address equals its own address.
        if(myIPAddressesList.get(currentPlayerIndex).compareTo(BingoActivity.globalIP) == 0){
            Toast.makeText(getApplicationContext(),"Your turn now! Press your number!",Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(getApplicationContext(), "Player " + (currentPlayerIndex + 1) + ":" + myNameList.get(currentPlayerIndex) + "'s turn!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Client side of the protocol. msgArgs holds [role, sender, payload]. A payload with a colon
     * is "action:value" plus extra fields; without one it is "startGame" or "stopGame".
     */
    public void processMsgFromHost(ArrayList<String> msgArgs){
        //currentPlayerIndex:0
        if(msgArgs.get(2).split(":").length > 1) {
            String msgAction = msgArgs.get(2).split(":")[0];
            // The second field is parsed as an integer for every action; a parse failure ends
            // processing here and is logged by processResponseRunnable.
            int value = Integer.parseInt(msgArgs.get(2).split(":")[1]);
            if(msgAction.compareTo("currentPlayerIndex") == 0) {
                // A turn update also clears the click guard, so the new current player can press.
                currentPlayerIndex = value;
                updateCurrentPlayerDisplay(false);
                buttonPressed = false;
            }else if(msgAction.compareTo("press") == 0){
                // The host's "press" makes this board mark the same number.
                simulatePressImageButton(value);
            }else if(msgAction.compareTo("achieved") == 0){
                Logger.addRecordToLog("process achieved status update from broadcast");
                // Fields are action, slot, name and count; slot + 1 is shown as the player number.
                toastMQ.add(
                        "Player " + (value + 1) + ", " + msgArgs.get(2).split(":")[2] + " had achieved " + msgArgs.get(2).split(":")[3] + " already!"
                );
                new PreSleepToast().execute();
            }else if(msgAction.compareTo("endGame") == 0) {
                //for cases when end game was already reached and message for it is still in queue, currently processed last message is an endGame message
                buttonPressed = true;
                if(BingoActivity.soundOn) {
                    // The losing sound plays only when the winner's slot is not this device.
                    if (myIPAddressesList.get(value).compareTo(BingoActivity.globalIP) != 0) {
                        audioPlayer("raw/losingsound.mp3", R.raw.losingsound);
                    }
                }
                Toast.makeText(getApplicationContext(), "Player " + (value + 1) + ", " + msgArgs.get(2).split(":")[2] + " had won the game!!!", Toast.LENGTH_LONG).show();
                GridLayout gridLayout = findViewById(R.id.GameLayout);
                TextView tvCurrentPlayer = (TextView) gridLayout.getChildAt(0);
                String currentTVStatus = tvCurrentPlayer.getText().toString();
                tvCurrentPlayer.setText(currentTVStatus + ", WINNER = " + msgArgs.get(2).split(":")[2]);
            }
        } else if (msgArgs.get(2).compareTo("startGame") == 0){
            //close page first here
            closePage();
            closeListenerSocket();
            Toast.makeText(getApplicationContext(), "Host restarted game!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, GameActivity.class);
            startActivity(intent);
            finish();
        } else if (msgArgs.get(2).compareTo("stopGame") == 0){
            closePage();
            closeListenerSocket();
            BingoActivity.isSinglePlayerGame = false;
            Intent intent = new Intent(this, BingoActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Host side of the protocol, also used by the simulated opponent. The click guard is cleared
     * first, so any incoming client message unlocks the host's own clicks.
     */
    public void processMsgFromClient(ArrayList<String> msgArgs){
        buttonPressed = false;
        String msgAction = "";
        if(msgArgs.get(2).split(":").length > 1) {
            msgAction = msgArgs.get(2).split(":")[0];
            int value = 0;
            try {
                // On a parse failure value stays 0.
                value = Integer.parseInt(msgArgs.get(2).split(":")[1]);
            }catch (Exception e){
                e.printStackTrace();
            }
            // msgArgs.get(1) is the sender's own address, prefixed by sendMessage; it must match
            // the address at currentPlayerIndex.
            if (msgAction.compareTo("press") == 0 && msgArgs.get(1).compareTo(myIPAddressesList.get(currentPlayerIndex)) == 0) {
                //only accept a press from the player whose turn it is
                simulatePressImageButton(value);
            }else if(msgAction.compareTo("achieved") == 0) {
                Logger.addRecordToLog("client achieved status update");
                toastMQ.add(
                        "Player " + (value + 1) + ", " + msgArgs.get(2).split(":")[2] + " had achieved " + msgArgs.get(2).split(":")[3] + " already!"
                );
                new PreSleepToast().execute();
                // The achievement is relayed to every non-host address, the sender included, so
                // all clients see the same toast.
                if(!isSinglePlayerGame) {
                    broadCast("achieved:" + value + ":" + msgArgs.get(2).split(":")[2] + ":" + msgArgs.get(2).split(":")[3]);
                }
            }else if(msgAction.compareTo("endGame") == 0){
                // The host freezes its board; the losing sound plays here without a check because
                // the winner is another player or the simulated opponent.
                buttonPressed = true;
                if(BingoActivity.soundOn){
                    audioPlayer("raw/losingsound.mp3", R.raw.losingsound);
                }
                Toast.makeText(getApplicationContext(), "Player " + (value + 1) + ", " + msgArgs.get(2).split(":")[2] + " had won the game!!!", Toast.LENGTH_LONG).show();
                GridLayout gridLayout = findViewById(R.id.GameLayout);
                TextView tvCurrentPlayer = (TextView) gridLayout.getChildAt(0);
                String currentTVStatus = tvCurrentPlayer.getText().toString();
                tvCurrentPlayer.setText(currentTVStatus + ", WINNER = " + msgArgs.get(2).split(":")[2]);
                // Relays the win so every client shows the winner and freezes its board.
                if(!isSinglePlayerGame) {
                    broadCast("endGame:" + value + ":" + msgArgs.get(2).split(":")[2]);
                }
            }
        }
    }

    /**
     * One-shot task that opens a new TCP connection, writes one message, reads one reply, and then
     * closes everything; the constructor only stores the target.
     */
    public class SenderSocket extends AsyncTask<Void, byte[], Boolean> {
        private String destination;
        private int port;
        private String message;
        private Socket socket;
        /**
         * The exact myMessageQueue record for this message, removed once a reply arrives.
         */
        String queuedMessage;

        public SenderSocket(String destination, int port, String message) throws IOException {
            this.destination = destination;
            this.port = port;
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Logger.addRecordToLog("sending: " + message + ", to destination: " + destination + ", on port: " + port);
            DataInputStream dataInputStream = null;
            DataOutputStream dataOutputStream = null;
            socket = null;
            Boolean succeeded = true;
            if(!isCancelled()) {
                try {
                    // In relay mode the real destination is appended after "~" and the connection
                    // goes to the relay instead. Example: "host~<ownIP>~press:7" for client X
                    // becomes "host~<ownIP>~press:7~X".
                    if (isServerMode) {
                        message += "~" + destination;
                        destination = serverModeAddress;
                        port = serverModePort;
                    }
                    socket = new Socket(destination, port);
                    senderSocketStack.add(socket);
                    dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    dataInputStream = new DataInputStream(socket.getInputStream());

                    // writeUTF and readUTF use a length prefix, so both ends must use this pair;
                    // readUTF blocks until the peer answers.
                    dataOutputStream.writeUTF(message);
                    dataOutputStream.flush();
                    String recvBuffer = dataInputStream.readUTF();
                    //the message arrived, so Re-sync need not send it again
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the main thread because myMessageQueue is a plain list
                            // that Re-sync also changes there.
                            myMessageQueue.remove(queuedMessage);
                        }
                    });
                    //process recv return values
                    if (isServerMode) {
                        StringTokenizer tokens = new StringTokenizer(recvBuffer, "@");
                        while (tokens.hasMoreTokens()) {
                            String recvBufferSub = tokens.nextToken();
                            stackResponse.add(recvBufferSub);
                            Logger.addRecordToLog("read data:" + recvBufferSub);

                            handler.post(processResponseRunnable);

                            Logger.addRecordToLog("runnable posted");
                        }
                    }
                } catch (UnknownHostException e) {
                    Logger.addRecordToLog("Unable to find to host!" + e.toString());
                } catch (final ConnectException e) {
                    Logger.addRecordToLog("Connection refused!" + e.toString());
                } catch (IOException e) {
                    Logger.addRecordToLog("Failed to connect to host!" + e.toString());
                } catch (final Exception e) {
                    Logger.addRecordToLog(e.toString());
                } finally {
                    Logger.addRecordToLog("run finally block for: " + getClass().getName());

                    // The finally block runs on success and failure alike, so each task frees its
                    // send-limit slot once.
                    executeJobProgress();


            /* close the message sender's socket*/
                    if (socket != null) {
                        try {
                            // When closePage has already drained the list it has also closed these
                            // sockets, so this step is skipped.
                            if(senderSocketStack.size() > 0) {
                                senderSocketStack.remove(socket);
                                socket.close();
                                Logger.addRecordToLog("SenderSocket closed");
                            }
                        } catch (final IOException e) {
                            e.printStackTrace();
                            Logger.addRecordToLog("SenderSocket closing attempt error:" + e.getMessage());
                        }catch (final Exception e){
                            Logger.addRecordToLog(e.toString());
                        }
                    }

            /* close the message sender's cancel task*/
                    try {
                        // Cancelling from inside marks the task cancelled, so AsyncTask calls
                        // onCancelled instead of onPostExecute.
                        cancel(true);
                    } catch (final Exception e) {
                        e.printStackTrace();
                        Logger.addRecordToLog("SenderSocket cancelling and closing attempt error:" + e.getMessage());
                    }

            /* close the data output stream */
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                            Logger.addRecordToLog("SenderSocket dataOutputStream closing attempt error:" + e.getMessage());
                        }catch (final Exception e){
                            Logger.addRecordToLog(e.toString());
                        }
                    }

            /* close the data input stream */
                    if (dataInputStream != null) {
                        try {
                            dataInputStream.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                            Logger.addRecordToLog("SenderSocket dataInputStream closing attempt error:" + e.getMessage());
                        }catch (final Exception e){
                            Logger.addRecordToLog(e.toString());
                        }
                    }
                }
            }
            return succeeded;
        }
    }

    /**
     * Receiver for direct mode. Each run accepts one connection, answers with an acknowledgment,
     * reads one message, and queues it for the main thread; failures are retried up to three times
     * with 500 ms pauses. The timer starts further runs.
     */
    public class ServerListener extends AsyncTask<Void, byte[], Boolean> {

        private final int port;
        /**
         * Created on the first run and reused by later runs; closeListenerSocket closes it.
         */
        private ServerSocket serverSocket;

        public ServerListener(int port) throws IOException {
            this.port = port;
        }

        @Override
        protected Boolean doInBackground(final Void... arg0) {
            Logger.addRecordToLog("listening: " + listening + ", cancelled?: " + isCancelled());
            int attempt = 0;
            int attemptLimit = 3;
            Boolean success = false;
            Socket socket;
            DataInputStream dataInputStream;
            DataOutputStream dataOutputStream;
            // The listening flag stops overlapping runs when the timer fires while a run is still
            // waiting in accept.
            if (!listening && !isCancelled()) {
                while (!success && (attempt < attemptLimit)) {
                    socket = null;
                    dataInputStream = null;
                    dataOutputStream = null;
                    try {
                        listening = true;
                        try {
                            // Looper.prepare throws if this thread already has a looper, as on
                            // repeat runs; that is caught and logged.
                            Looper.prepare();
                        } catch (RuntimeException e) {
                            Logger.addRecordToLog("runtime exception: " + e.getMessage());
                            e.printStackTrace();
                        }
                        if (serverSocket == null) {
                            serverSocket = new ServerSocket(port);
                            serverSocket.setReuseAddress(true);
                        }
                        // Blocks until a peer connects; listening stays true until the finally
                        // block resets it.
                        socket = serverSocket.accept();
                        dataInputStream = new DataInputStream(socket.getInputStream());
                        dataOutputStream = new DataOutputStream(socket.getOutputStream());
                        // Writing the acknowledgment before reading works because the sender
                        // writes its message before it blocks on readUTF.
                        dataOutputStream.writeUTF("acknowledged by:" + globalIP);
                        Logger.addRecordToLog("acknowledged by:" + globalIP);
                        dataOutputStream.flush();
                        String recvBuffer = dataInputStream.readUTF();
                        // The message is queued before the post so that the runnable finds it.
                        stackResponse.add(recvBuffer);
                        Logger.addRecordToLog("read data:" + recvBuffer);

                        handler.post(processResponseRunnable);

                        Logger.addRecordToLog("runnable posted");
                        success = true;
                    } catch (final IOException e) {
                        try {
                            Thread.sleep(500);
                            Logger.addRecordToLog("Thread.sleep(500)//for port to be freed");
                        } catch (Exception exc) {exc.printStackTrace();};
                        Logger.addRecordToLog(e.getMessage());
                        Logger.addRecordToLog("Failed to host, port used by other applications");
                        attempt++;
                    } catch (final Exception e) {
                        try {
                            Thread.sleep(500);
                            Logger.addRecordToLog("Thread.sleep(500)//for port to be freed");
                        } catch (Exception exc) {exc.printStackTrace();};
                        Logger.addRecordToLog(e.toString());
                        attempt++;
                    } finally {
                        Logger.addRecordToLog("run finally block for: " + getClass().getName());

            /* close the message receiver's socket*/
                        if (socket != null) {
                            try {
                                socket.close();
                                Logger.addRecordToLog("Listener's socket closed");
                            } catch (final IOException e) {
                                e.printStackTrace();
                                Logger.addRecordToLog("Listener's socket closing attempt error:" + e.getMessage());
                            }
                        }

            /* close the data input stream */
                        if (dataInputStream != null) {
                            try {
                                dataInputStream.close();
                            } catch (final IOException e) {
                                e.printStackTrace();
                                Logger.addRecordToLog("dataInputStream closing attempt error:" + e.getMessage());
                            } catch (final Exception e) {
                                Logger.addRecordToLog(e.toString());
                            }
                        }

            /* close the data output stream */
                        if (dataOutputStream != null) {
                            try {
                                dataOutputStream.close();
                            } catch (final IOException e) {
                                e.printStackTrace();
                                Logger.addRecordToLog("dataOutputStream closing attempt error:" + e.getMessage());
                            } catch (final Exception e) {
                                Logger.addRecordToLog(e.toString());
                            }
                        }

                        // Reset on every pass so the timer can start the next run.
                        listening = false;
                    }
                }
            }
            return success;
        }
    }

    /**
     * Runs on the Timer's background thread. In relay multiplayer it waits a second and asks the
     * relay for queued messages. In direct mode it restarts the listener when it is idle.
     */
    public class TimerRunnableListener extends TimerTask{

        public void run(){
            try {
                if (isServerMode && !isSinglePlayerGame) {
                    //wait before polling the relay server for queued messages
                    Thread.sleep(1000);
                    // The reply to "GetMessages" carries the queued messages, which SenderSocket
                    // splits and queues; because sendMessage runs on this timer thread, its
                    // send-limit wait blocks the timer, not the screen.
                    sendMessage(
                            serverModeAddress,
                            BingoActivity.globalIP,
                            serverModePort,
                            "GetMessages",
                            true,
                            false
                    );
                } else if (!listening && serverListener != null) {
//                    execute the async task
                    if (serverListener.getStatus() == AsyncTask.Status.FINISHED) {
                        Logger.addRecordToLog("timer setting serverListener.doInBackground()");
                        // A finished AsyncTask can't be executed again, so its body is called
                        // directly, blocking this timer thread in accept until a message arrives.
                        serverListener.doInBackground();
                    }else if (serverListener.getStatus() != AsyncTask.Status.RUNNING) {
                        Logger.addRecordToLog("timer setting serverListener.execute()");
                        // First start of the listener on the shared thread pool.
                        serverListener.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }catch (Exception e){
                Logger.addRecordToLog(e.toString());
            }
        }
    };

    /**
     * Posts one runPreSleepToast to the main thread per execute call, so each queued toast text
     * gets one display.
     */
    public class PreSleepToast extends AsyncTask<Void, byte[], Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            handler.post(runPreSleepToast);
            return null;
        }
    };

    /**
     * Called once from each SenderSocket finally block to free that task's send-limit slot.
     */
    public void executeJobProgress(){
        //decrement the pending message counter on the sending thread, so that a main thread waiting in sendMessage sees it
        Logger.addRecordToLog("executing sent job progress!");
        decrementRunnable.run();
    }

    public void sendMessage(
            String destination,
            String ownIP,
            int port,
            String message,
            boolean isThreaded,
            boolean isReSyncSend){
        String queuedMessage = destination
                    + "@" + ownIP
                    + "@" + port
                    + "@" + message;
        // Re-sync sends skip this because the Re-sync loop is removing that same record.
        if(!isReSyncSend) {
            myMessageQueue.add(queuedMessage);
        }

        // Counted before the wait check, so this message already counts toward the limit.
        nrOfMessagesToSend.incrementAndGet();
            // The receiver's processResponseRunnable chooses its handler from this role word.
            if(!isHost) {
                message = "client" + "~" + ownIP + "~" + message;
            }else{
                message = "host" + "~" + ownIP + "~" + message;
            }
        try {
            senderSocket = new SenderSocket(
                    destination,
                    port,
                    message
                    );
            senderSocket.queuedMessage = queuedMessage;
            //limit amount of messages to send
            while (nrOfMessagesToSend.get() >= maxNrOfMessagesToSend){
                int waitTime = 1000;
                Thread.sleep(waitTime);//check amount every 1 seconds, allow for msg queue process
                Logger.addRecordToLog("Thread.sleep(" + waitTime + ")//wait " + waitTime + " ms for sending queue to drop");
                Logger.addRecordToLog("nrOfMessagesToSend: " + nrOfMessagesToSend + ", maxNrOfMessagesToSend: " + maxNrOfMessagesToSend);
            }
            // A threaded send gets a new three-thread pool that shuts down once the task is
            // submitted, which still lets the task finish; otherwise the shared AsyncTask pool is
            // used.
            if(isThreaded) {
                ThreadPoolExecutor sendExecutor = new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(300));
                senderSocket.executeOnExecutor(sendExecutor);
                sendExecutor.shutdown();
            }else{
                senderSocket.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (IOException e) {
            Logger.addRecordToLog("exception hit: " + e.getMessage());
            senderSocket.cancel(true);
            if(senderSocket.socket != null){
                try {
                    senderSocket.socket.close();
                }catch (IOException innerException){
                    Logger.addRecordToLog("2nd layer exception hit: " + innerException.getMessage());
                }
            }
        } catch (Exception e1) {
            Logger.addRecordToLog(e1.toString());
        }
    }

    /**
     * Runs on the main thread and handles the oldest received message. It splits on "~" into role,
     * sender address and payload, plus the destination in relay mode. Host messages go to clients
     * and client messages to the host; a message with this device's own role is dropped.
     */
    private final Runnable processResponseRunnable = new Runnable() {

        @Override
        public void run() {

            try{
                Logger.addRecordToLog("runnable executed, stack size: " + stackResponse.size());

                // Each queued message gets its own post, so an empty queue here just means the
                // message was already taken.
                if(stackResponse.size() > 0) {
                    String recvBuffer = stackResponse.get(0);
                    stackResponse.remove(0);

                    ArrayList<String> msgArgs = new ArrayList<>();
                    StringTokenizer tokensSub = new StringTokenizer(recvBuffer, "~");
                    Logger.addRecordToLog("tokenizer size: " + tokensSub.countTokens());
                    while (tokensSub.hasMoreTokens()) {
                        msgArgs.add(tokensSub.nextToken());
                    }
                    if(msgArgs.get(0).compareTo("host") == 0 && !isHost){
                        processMsgFromHost(msgArgs);
                    }else if(msgArgs.get(0).compareTo("client") == 0 && isHost){
                        processMsgFromClient(msgArgs);
                    }
                }
            }catch (Exception exc){
                Logger.addRecordToLog(exc.toString());
            }
        }
    };

    /**
     * Relay endpoint used when isServerMode is set: SenderSocket sends every connection here, and
     * the timer polls it with "GetMessages".
     */
    String serverModeAddress = "bingo-relay.example";
    int serverModePort = 88;
    String textRecvIn = "";
    /**
     * True while a listener run is in its accept and read cycle; read by the timer thread and
     * written by the listener thread.
     */
    Boolean listening = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Upper bound on open sends before sendMessage starts waiting.
     */
    int maxNrOfMessagesToSend = 255;

    /**
     * Sends the message to each address except gHostIP, each as a threaded send. Example: with
     * four players, three messages go out.
     */
    private void broadCast(final String message){
        Logger.addRecordToLog("broadcasting message: " + message + ", to " + myIPAddressesList.size() + " clients");
            for (int i = 0; i < myIPAddressesList.size(); i++) {
                if (myIPAddressesList.get(i).compareTo(gHostIP) != 0) {
                    sendMessage(
                            myIPAddressesList.get(i),
                            gHostIP,
                            BingoActivity.port,
                            message,
                            true,
                            false
                    );
                }
            }
    }

    /**
     * Stops the timer and listener, cancels the last sender task, and closes every open sender
     * socket, which makes blocked reads in earlier tasks fail and finish; errors are logged.
     */
    public void closePage(){
        try{
            System.gc();
            if(serverListener != null){
                serverListener.cancel(true);
            }
            if(timerRunnableListener != null) {
                timerRunnableListener.cancel();
            }
            if(timer != null) {
                timer.cancel();
                timer.purge();
            }
            textRecvIn = "";
            // Reset so that nothing reads a listener as still active after teardown.
            listening = false;
            if(senderSocket != null) {
                senderSocket.cancel(true);
                // Sockets are closed and removed from the front until the list is empty.
                while(senderSocketStack.size() > 0){
                    Socket tempSocket = senderSocketStack.get(0);
                    if(tempSocket != null) {
                        tempSocket.close();
                    }
                    senderSocketStack.remove(0);
                }
            }
        }catch (Exception e){
            Logger.addRecordToLog(e.toString());
        }
    }

    /**
     * Relay mode has no listener, so only the sender sockets are closed. In direct mode, closing
     * the server socket makes a pending accept fail and frees the port for the next game screen.
     */
    public void closeListenerSocket(){
        try {
            if (isServerMode) {
                if(senderSocket != null) {
                    senderSocket.cancel(true);
                    while(senderSocketStack.size() > 0){
                        Socket tempSocket = senderSocketStack.get(0);
                        if(tempSocket != null) {
                            tempSocket.close();
                        }
                        senderSocketStack.remove(0);
                    }
                }
            } else if (serverListener != null && serverListener.serverSocket != null) {
                serverListener.serverSocket.close();
            }
        }catch (Exception e){
            Logger.addRecordToLog("error closing listener socket: " + e.toString());
        }
    }
}
