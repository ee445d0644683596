/*
 * Collects the players for a networked game over TCP and then starts GameActivity on each device.
 * The host keeps index-aligned IP and name lists of joined clients and broadcasts the formatted
 * player list. A client pings the host and rebuilds its own lists from each broadcast. In direct
 * mode a timer keeps a ServerListener accepting one message at a time. In relay mode the timer
 * polls a relay server instead. Either way, received strings go into stackResponse, and
 * responseRunnable drains them on the main thread. Outgoing messages go through sendMessage, which
 * runs SenderSocket tasks. onStart builds all state and onStop or the back key tears it down.
 */
package tallera;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxBanner;
import com.tappx.sdk.android.TappxBannerListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import main.java.bingoapp.R;

public class WaitingPlayersActivity extends FragmentActivity {

    /**
     * Number of failed accept attempts ServerListener.doInBackground allows per run before it
     * returns false; each IOException or other exception counts as one try.
     */
    private static final int attemptLimit = 3;
    /**
     * Copied from BingoActivity on each start. When true, SenderSocket reroutes every send to the
     * relay endpoint, and the timer polls the relay instead of running a ServerListener.
     */
    public boolean isServerMode;

    private String globalIP;

    /**
     * Relay host used as the real destination of every socket when isServerMode is set; the
     * intended player address travels inside the message instead.
     */
    String serverModeAddress = "game-relay.example";

    /**
     * Relay port, used for every relay-mode connection and shown in the port label instead of
     * BingoActivity.port.
     */
    int serverModePort = 88;

    ArrayAdapter adapter;
    Button buttonStartGame, buttonResync;

    /**
     * Synchronized FIFO of raw received strings. Background threads (ServerListener, and
     * SenderSocket in relay mode) add to it, and each posted responseRunnable removes the oldest
     * entry on the main thread.
     */
    List<String> stackResponse;

    String textRecvIn = "";

    /**
     * True while ServerListener is inside its accept loop; the timer tick checks it so it does not
     * start a second listen, and closePage resets it.
     */
    Boolean listening = false;

    /**
     * Sockets currently opened by SenderSocket tasks. closePage and closeListenerSocket close
     * whatever is still here, and each task removes its own socket when it finishes.
     */
    List<Socket> senderSocketStack;

    /**
     * Created during activity construction, so it posts to the main thread's Looper; background
     * tasks use it to hand received data to responseRunnable.
     */
    Handler handler = new Handler();

    /**
     * True when this device's own-IP field in BingoActivity has text, i.e. this device hosts; set
     * in initWaitingPlayersActivity.
     */
    private Boolean isHost;

    /**
     * This device's address when hosting. It is the source field of host messages, and broadCast
     * compares against it to skip sending to itself.
     */
    String gHostIP;

    /**
     * Count of send tasks started but not yet finished. sendMessage increments it and each
     * SenderSocket decrements it in its finally block; it is static, so it is shared by every
     * instance of this activity.
     */
    static AtomicInteger nrOfMessagesToSend = new AtomicInteger();

    /**
     * Upper bound on in-flight sends; sendMessage sleeps in 1 s steps while the counter is at or
     * above this value.
     */
    int maxNrOfMessagesToSend = 255;

    ListView listViewPlayers;

    ArrayList<String> hosts;

    boolean isSinglePlayerGame = false;

    /**
     * Snapshot copies made in startGame just before GameActivity is launched; being static, they
     * outlive this activity instance.
     */
    static ArrayList<String> staticIPList, staticNameList;

    /**
     * Once filled, entry i of both lists describes the same player, with the host at index 0. On a
     * client the name list stays empty until the host's first player-list broadcast arrives.
     */
    ArrayList<String> myIPAddressesList, myNameList;

    /**
     * Backing list of the list-view adapter. On the host, its toString() is the broadcast payload
     * that processMsgFromHost parses on clients.
     */
    ArrayList<String> playerLabels;

    /**
     * Entries shaped "destination@source@port@message" that the resync button sends again; a
     * client queues its ping and the host queues each HostResponse.
     */
    ArrayList<String> myMessageQueue;

    Timer timer;

    TimerRunnableListener timerRunnableListener;

    ServerListener serverListener;

    SenderSocket senderSocket;

    TappxBanner banner;

    /**
     * Start handler, used only on the host, because the button becomes visible only in
     * processMsgFromClient. It tells every other player "startGame:<rowsToWin>" and then starts
     * the game locally.
     */
    View.OnClickListener buttonStartGameOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof Button) {
                Button button = (Button) v;

                // Only the start button gets disabled; the broadcast and startGame below run for
                // any view passed in.
                switch (button.getId()) {

                    case R.id.buttonStartGame:

                        //disable start game button so it doesn't get clicked twice
                        button.setEnabled(false);

                        button.setClickable(false);
                }
            }

            //broadcast start game message to all players
            broadCast("startGame:" + BingoActivity.rowsToWin);

            try {
                // Blocks the calling thread for 2 s so the parallel send tasks can connect before
                // startGame closes the listener and, in relay mode, the open send sockets.
                Thread.sleep(2000);
                Logger.addRecordToLog("Thread.sleep(2000)//to allow broadcasting to complete");
            } catch (Exception e) {
                e.printStackTrace();
            }

            //start game at host
            startGame(BingoActivity.rowsToWin);
        }
    };

    View.OnClickListener buttonResyncOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            for (int i = 0; i < myMessageQueue.size(); i++) {

                StringTokenizer s = new StringTokenizer(myMessageQueue.get(i), "@");

                ArrayList<String> message = new ArrayList<>();

                while (s.hasMoreTokens()) {
                    message.add(s.nextToken());
                }

                sendMessage(message.get(0), message.get(1), Integer.parseInt(message.get(2)), message.get(3), true);
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //call the parent onCreate
        super.onCreate(savedInstanceState);
    }

    /**
     * Every start rebuilds all state from scratch; onStop tears it down, so a stop/start cycle
     * gets a fresh timer, listener and lists.
     */
    @Override
    public void onStart() {
        super.onStart();

        //ensure the spawned task is initialized cleanly
        initWaitingPlayersActivity();
    }

    /**
     * On back: stops the timer and listener, tells the relay this host stopped hosting when in
     * relay mode, then runs the default back handling. It returns true for back so the key is
     * consumed, and false for any other key without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            //close relevant sockets for this activity
            closePage();
            closeListenerSocket();

            //notify the relay server that hosting has stopped
            if (isServerMode) {
                Logger.addRecordToLog("running server mode, sending Stop Hosting");
                sendMessage(serverModeAddress, BingoActivity.globalIP, serverModePort, "StopHosting:" + BingoActivity.name, false);
            }


            //click back button triggers super.onKeyDown(keyCode, event); handling
            super.onKeyDown(keyCode, event);
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }

    /**
     * Mirrors the back-key teardown. The StopHosting notice is sent whenever relay mode is on,
     * including on clients and after the back key already sent one.
     */
    @Override
    public void onStop() {
        //stop the timer and listener; onStart starts new ones
        closePage();
        closeListenerSocket();

        //if running server mode
        if (isServerMode) {
            Logger.addRecordToLog("running server mode, sending Stop Hosting");
            sendMessage(serverModeAddress, BingoActivity.globalIP, serverModePort, "StopHosting:" + BingoActivity.name, false);
        }
        super.onStop();
    }

    /**
     * Reads the game settings that BingoActivity holds in static fields, builds the layout and
     * seeds the player lists. A host starts with itself. Single-player adds an "A.I" entry and
     * starts at once. A relay-mode host announces "IamHost:<name>". A client seeds its IP list
     * with the host, pings it and queues the ping for resync. Multiplayer then starts the timer.
     * Any exception is only logged, leaving the page partly set up.
     */
    public void initWaitingPlayersActivity() {


        try {
            //initialize messaged queue
            if (myMessageQueue != null) {
                myMessageQueue.clear();
            }
            myMessageQueue = new ArrayList<>();

            //obtain the global IP
            globalIP = BingoActivity.globalIP;

            isServerMode = BingoActivity.isServerModeSelected;

            // Both send and receive bookkeeping lists are rebuilt on every start and wrapped for
            // access from background threads.
            stackResponse = Collections.synchronizedList(new ArrayList<String>());

            senderSocketStack = Collections.synchronizedList(new ArrayList<Socket>());

            //checking whether we are starting single or multiplayer game
            isSinglePlayerGame = BingoActivity.isSinglePlayerGame;

            // The layout is set on each start, so the views and banner looked up below belong to
            // this new content view.
            setContentView(R.layout.activity_waiting_players);
            createBanner();

            buttonStartGame = findViewById(R.id.buttonStartGame);
            buttonStartGame.setVisibility(View.INVISIBLE);
            buttonStartGame.setOnClickListener(buttonStartGameOnClickListener);

            buttonResync = findViewById(R.id.buttonResync);
            buttonResync.setOnClickListener(buttonResyncOnClickListener);

            TextView textPort = findViewById(R.id.textViewPort);

            // The label shows the port actually dialled: BingoActivity.port in direct mode, the
            // relay port otherwise.
            if (!isServerMode) {
                textPort.setText("Port: " + BingoActivity.port);
            } else {
                textPort.setText("Port: " + serverModePort);
            }

            isHost = BingoActivity.textYourIP != null && BingoActivity.textYourIP.length() > 0;

            playerLabels = new ArrayList<>();

            if (isHost) {
                // The chained assignment stores the host's own IP both in BingoActivity.globalIP
                // and in gHostIP.
                BingoActivity.globalIP = gHostIP = BingoActivity.textYourIP.getText().toString();

                // The label uses the "P<n>:<ip>:<name>" form that processMsgFromHost later parses,
                // with a "host player," prefix on the first entry only.
                playerLabels.add("host player,\nP1:" + gHostIP + ":" + BingoActivity.name);

                myIPAddressesList = new ArrayList<>();
                myNameList = new ArrayList<>();

                myIPAddressesList.add(gHostIP);
                myNameList.add(BingoActivity.name);

                // Single-player reuses the host IP for the computer player so the two lists stay
                // the same length; no timer or listener is started in this case.
                if (isSinglePlayerGame) { //for single player mode
                    myIPAddressesList.add(gHostIP);
                    myNameList.add("A.I");


                    startGame(BingoActivity.rowsToWin);
                } else if (isServerMode) {
                    Logger.addRecordToLog("running server mode, sending I am Host");
                    sendMessage(serverModeAddress, BingoActivity.globalIP, serverModePort, "IamHost:" + BingoActivity.name, false);
                }

            } else {
                if (!isSinglePlayerGame) {
                    myIPAddressesList = new ArrayList<>();
                    myNameList = new ArrayList<>();

                    // The host's IP is entry 0 on the client until the host's broadcast replaces
                    // the whole list.
                    myIPAddressesList.add(BingoActivity.textHostIP.getText().toString());
                    playerLabels.add("connecting host...");

                    // The host answers a "ping:<name>" by adding this client and broadcasting the
                    // updated player list to everyone.
                    sendMessage(BingoActivity.textHostIP.getText().toString(), BingoActivity.globalIP, BingoActivity.port, "ping:" + BingoActivity.name, false);

                    myMessageQueue.add(BingoActivity.textHostIP.getText().toString() + "@" + BingoActivity.globalIP + "@" + BingoActivity.port + "@ping:" + BingoActivity.name);

                } else {

                    // Reached only when this device is not a host and single-player was chosen.
                    Toast.makeText(getApplicationContext(), "You need to enable Wi-Fi at minimum to play", Toast.LENGTH_LONG).show();
                }
            }

            if (!isSinglePlayerGame) {
                adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, playerLabels);
                listViewPlayers = findViewById(R.id.listViewPlayers);
                listViewPlayers.setAdapter(adapter);

                timer = new Timer();
                timerRunnableListener = new TimerRunnableListener();

                //set to 300 ms for server mode or 500ms for client mode
                int interval = 300;

                // Direct mode gets a listener on BingoActivity.port and a 500 ms tick; relay mode
                // keeps the 300 ms tick and has no listener.
                if (!isServerMode) {    //client mode
                    interval = 500;

                    try {
                        // The listener is only constructed here; the first timer tick sees it
                        // PENDING and calls execute().
                        serverListener = new ServerListener(BingoActivity.port);
                    } catch (IOException ex) {
                        Logger.addRecordToLog("Unable to start server listener: " + ex.toString());
                    }
                }

                // Starts with no delay, so the first tick (listener start or relay poll) happens
                // immediately.
                timer.schedule(timerRunnableListener, 0, interval);
                Logger.addRecordToLog("timer.schedule(timerRunnableListener, 0, " + interval + ")");
            }

        } catch (Exception ex) {
            Logger.addRecordToLog("Error on initWaitingPlayersActivity level: " + ex.getMessage());
        }
    }

    /**
     * A client first adopts the host's rowsToWin and waits 1 s. Both roles then copy their lists
     * into the static snapshot, close the listening side and replace this activity with
     * GameActivity. In direct mode the timer keeps running until onStop calls closePage after
     * finish().
     */
    public void startGame(int inputRowsToWin) {

        //sync other players with same level of game depending on host's choice!
        if (!isHost) {
            BingoActivity.rowsToWin = inputRowsToWin;

            try {
                //to wait for host
                Thread.sleep(1000);
                Logger.addRecordToLog("Thread.sleep(1000)//to wait for host");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // If a list is empty, the matching static list is left as it was, possibly still holding
        // an earlier game's players.
        if (myIPAddressesList.size() > 0) {
            staticIPList = new ArrayList<>();

            for (int i = 0; i < myIPAddressesList.size(); i++) {
                staticIPList.add(myIPAddressesList.get(i));
            }
        }

        if (myNameList.size() > 0) {
            staticNameList = new ArrayList<>();

            for (int i = 0; i < myNameList.size(); i++) {
                staticNameList.add(myNameList.get(i));
            }
        }

        if (!isSinglePlayerGame) {

            //closes sending and receiving socket at server level first
            if (isServerMode) {
                closePage();
            }

            //close receiving listener socket to allow game activity to start listening
            closeListenerSocket();
        }

        Intent intent = new Intent(this, GameActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * message holds [deviceType, sourceIP, payload] and, in relay mode, a trailing destination. A
     * "startGame:N" payload starts the game with N rows. Any other payload is taken as the host's
     * playerLabels.toString() and replaces all three lists.
     */
    public void processMsgFromHost(ArrayList<String> message) {

        Logger.addRecordToLog("processing messages received from host!");
        String input = message.get(2);

        String[] inputs = input.split(":");

        if (inputs[0].compareTo("startGame") == 0) {

            int rowsToWin = Integer.parseInt(inputs[1]);

            Logger.addRecordToLog("starting game!");
            startGame(rowsToWin);

        } else {

            //we are not host, so let's process message from host

            while (playerLabels.size() > 0 ) {
                playerLabels.remove(0);
            }

            while (myIPAddressesList.size() > 0) {
                myIPAddressesList.remove(0);
            }

            while (myNameList.size() > 0) {
                myNameList.remove(0);
            }

            //naive way to parse input data
            String strippedInput = input.substring(input.indexOf("["));

            inputs = strippedInput.split(",");

            String suffix;

            for (int i = 1; i < inputs.length; i++) {
                suffix = inputs[i];

                if (i == inputs.length - 1) {
                    suffix = inputs[i].replace("]", "");
                }

                // Only the first player gets the host prefix back, matching how the host built its
                // own list.
                if (i == 1) {
                    playerLabels.add("host player," + "\n" + suffix.trim());
                } else {
                    playerLabels.add(suffix.trim());
                }

                // Strips "P<i>:" using the loop index, which works because the host numbers labels
                // P1, P2 and so on in list order.
                suffix = suffix.replace("P" + i + ":", "");

                myIPAddressesList.add(suffix.trim().split(":")[0]);
                myNameList.add(suffix.trim().split(":")[1]);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The payload is split on ':', and only parts 0 and 1 are used; a payload without ':' is
     * ignored. "ping" registers the sender and rebroadcasts the list. "PingHost" replies directly
     * to the address carried in the data part.
     */
    public void processMsgFromClient(ArrayList<String> message) {

        Logger.addRecordToLog("processing messages received from client!");

        String[] inputs = message.get(2).split(":");

        if (inputs.length <= 1) {
            return;
        }

        String event = inputs[0];

        String data = inputs[1];

        if (event.compareTo("ping") == 0) {

            Logger.addRecordToLog("processing connection received from client!");

            if (!myIPAddressesList.contains(message.get(1))) {
                //this is a new connection request received from client

                playerLabels.add("P" + (playerLabels.size() + 1) + ":" + message.get(1) + ":" + data);
                myIPAddressesList.add(message.get(1));
                myNameList.add(data);

                adapter.notifyDataSetChanged();
            }

            try {
                Thread.sleep(1000);
                Logger.addRecordToLog("Thread.sleep(1000)//wait for client to start listening");
            } catch (Exception e) {
                e.printStackTrace();
            }

            //update other players in the game
            broadCast(playerLabels.toString());

            Toast.makeText(getApplicationContext(), "Update sent to:" + playerLabels.toString(), Toast.LENGTH_LONG).show();

            // The host can start the game only after at least one client has pinged.
            buttonStartGame.setVisibility(View.VISIBLE);

        } else if (event.compareTo("PingHost") == 0) {

            Logger.addRecordToLog("processing ping received from client!");

            try {
                //give the client time to start listening
                Thread.sleep(1000);
                Logger.addRecordToLog("Thread.sleep(1000)//wait for client to start listening");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The reply payload is "HostResponse:<hostIP>-<name>", sent to the address given in
            // the ping's data part on BingoActivity.port.
            sendMessage(data, gHostIP, BingoActivity.port, "HostResponse:" + gHostIP + "-" + BingoActivity.name, false);

            myMessageQueue.add(data + "@" + gHostIP + "@" + BingoActivity.port + "@HostResponse:" + gHostIP + "-" + BingoActivity.name);

            Toast.makeText(getApplicationContext(), "Response sent to:" + data, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Decrements the in-flight counter that sendMessage throttles on; AtomicInteger makes the
     * update correct from any thread.
     */
    private final Runnable jobProgressRunnable = new Runnable() {
        @Override
        public void run() {
            nrOfMessagesToSend.decrementAndGet();
            Logger.addRecordToLog("nrOfMessagesToSend: " + nrOfMessagesToSend);
        }
    };

    /**
     * Called from each SenderSocket's finally block on that task's worker thread.
     */
    public void executeJobProgress() {

        Logger.addRecordToLog("executing sent job progress!");

        //run on the sending thread, so that a main thread waiting in sendMessage sees the count drop
        jobProgressRunnable.run();
    }

    public void sendMessage(String destination, String sourceIP, int port, String message, boolean allowParallelExecution) {

        nrOfMessagesToSend.incrementAndGet();

        String deviceType = "host";

        if (!isHost) {
            deviceType = "client";
        }

        message = deviceType + "~" + sourceIP + "~" + message;

        try {
            senderSocket = new SenderSocket(destination, port, message);

            //allow ONLY 255 messages to be processed at a time
            while (nrOfMessagesToSend.get() >= maxNrOfMessagesToSend) {
                //pause thread
                Thread.sleep(1000);
                Logger.addRecordToLog("Thread.sleep(1000)//wait 1000 ms for sending queue to drop");
                Logger.addRecordToLog("nrOfMessagesToSend: " + nrOfMessagesToSend + ", maxNrOfMessagesToSend: " + maxNrOfMessagesToSend);
            }

            // Each parallel send builds its own 3-thread pool holding just this one task, so the
            // thread limit applies per call. shutdown() lets that queued task still run and then
            // lets the threads end.
            if (allowParallelExecution) {
                //allow maximum of 3 parallel runs at a time
                ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(300));
                senderSocket.executeOnExecutor(executor);
                executor.shutdown();

            } else {
                //run on the shared AsyncTask thread pool
                senderSocket.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }


        } catch (IOException ioe) {

            Logger.addRecordToLog("exception hit: " + ioe.getMessage());

            //when host server fails to establish connection, close sender socket
            senderSocket.cancel(true);
            if (senderSocket.socket != null) {
                try {
                    senderSocket.socket.close();
                } catch (IOException ioex) {
                    Logger.addRecordToLog("2nd layer exception hit: " + ioex.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.addRecordToLog(e.toString());
        }
    }

    /**
     * Sends the message in parallel to every listed player whose IP differs from gHostIP, with
     * gHostIP as the source and BingoActivity.port as the port. Callers are host code paths, where
     * gHostIP is set.
     */
    private void broadCast(String message) {

        Logger.addRecordToLog("broadcasting message: " + message + ", to " + myIPAddressesList.size() + " clients");

        for (int i = 0; i < myIPAddressesList.size(); i++) {

            if (myIPAddressesList.get(i).compareTo(gHostIP) != 0) {   //do not broadcast back to this host
                sendMessage(myIPAddressesList.get(i), gHostIP, BingoActivity.port, message, true);
            }

        }
    }

    /**
     * Stops everything that receives or polls: it flags the listener cancelled and stops the timer
     * so no further ticks run. If any send was made, it also closes every socket still registered
     * by send tasks. A thread blocked in ServerSocket.accept() does not react to cancel(true), so
     * callers also run closeListenerSocket to close the server socket itself.
     */
    public void closePage() {

        try {
            //try to close all threads as well as sockets
            System.gc();

            if (serverListener != null) {
                serverListener.cancel(true);
            }

            if (timerRunnableListener != null) {
                timerRunnableListener.cancel();
            }

            if (timer != null) {
                timer.cancel();
                // purge() drops the cancelled task from the timer's queue so nothing keeps a
                // reference to it.
                timer.purge();
            }


            //reset receiving state
            textRecvIn = "";
            listening = false;

            //close sender socket.
            if (senderSocket != null) {
                senderSocket.cancel(true);

                // Closing a socket while its task is blocked in readUTF makes that read throw,
                // which ends the task through its finally block.
                while (senderSocketStack.size() > 0) {
                    Socket socket = senderSocketStack.get(0);

                    if (socket != null) {
                        socket.close();
                    }

                    senderSocketStack.remove(0);
                }

            }

        } catch (Exception e) {
            Logger.addRecordToLog(e.toString());
        }
    }

    /**
     * Relay mode has no listener; the open relay connections play that role and are closed the
     * same way closePage does. Direct mode closes the listener's ServerSocket, which makes a
     * pending accept() throw, so doInBackground counts failed tries and then returns.
     */
    public void closeListenerSocket() {
        try {
            //close listener socket.
            if (isServerMode) {
                if (senderSocket != null) {
                    senderSocket.cancel(true);

                    while (senderSocketStack.size() > 0) {
                        Socket socket = senderSocketStack.get(0);

                        if (socket != null) {
                            socket.close();
                        }

                        senderSocketStack.remove(0);
                    }
                }

            } else {

                if (serverListener != null && serverListener.serverSocket != null) {
                    serverListener.serverSocket.close();
                }
            }

        } catch (Exception e) {
            Logger.addRecordToLog("error closing listener socket: " + e.toString());
        }
    }

    @Override
    public void onDestroy() {
        // Releases the banner created in createBanner when the activity is destroyed.
        if (banner != null) {
            banner.destroy();
        }
        super.onDestroy();
    }

    /**
     * Looks up the ad banner in the layout just set, attaches a listener that only logs its events
     * and sets a 45 s refresh. A missing view or any error is only logged, so the page works
     * without the banner.
     */
    public void createBanner() {
        try {
            banner = findViewById(R.id.tappx_banner);

            if (banner != null) {
                banner.setListener(new TappxBannerListener() {
                    @Override
                    public void onBannerLoaded(TappxBanner tappxBanner) {
                        Logger.addRecordToLog("Tappx: onBannerLoaded");
                    }

                    @Override
                    public void onBannerLoadFailed(TappxBanner tappxBanner, TappxAdError error) {
                        Logger.addRecordToLog("Tappx: onBannerLoadFailed " + error);
                    }

                    @Override
                    public void onBannerClicked(TappxBanner tappxBanner) {
                        Logger.addRecordToLog("Tappx: onBannerClicked");
                    }

                    @Override
                    public void onBannerExpanded(TappxBanner tappxBanner) {
                        Logger.addRecordToLog("Tappx: onBannerExpanded");
                    }

                    @Override
                    public void onBannerCollapsed(TappxBanner tappxBanner) {
                        Logger.addRecordToLog("Tappx: onBannerCollapsed");
                    }
                });

                banner.setRefreshTimeSeconds(45);
                Logger.addRecordToLog("finished setting banner");
            } else {
                Logger.addRecordToLog("banner null");
            }
        } catch (Exception e) {
            Logger.addRecordToLog("Stupid Tappx error:" + e.toString());
        }
    }

    /**
     * Each run accepts at most one connection: it replies "acknowledged by:<globalIP>", reads one
     * UTF string, queues it in stackResponse and posts responseRunnable. The ServerSocket is
     * created on the first try and kept in the field, so later runs reuse it and
     * closeListenerSocket can close it. The timer starts a new run whenever listening is false.
     */
    public class ServerListener extends AsyncTask<Void, byte[], Boolean> {

        private final int port;
        private ServerSocket serverSocket;

        /**
         * Only stores the port; the socket is bound later inside doInBackground.
         */
        public ServerListener(int port) throws IOException {
            this.port = port;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Logger.addRecordToLog("listening: " + listening + ", cancelled?: " + isCancelled());

            Boolean result = false;

            //ensure we are not already in listening mode
            if (!listening && !isCancelled()) {
                //establish connection

                Socket socket = null;
                DataInputStream dataInputStream = null;
                DataOutputStream dataOutputStream = null;

                int tries = 0;
                // Repeats until one message has been read or three attempts have failed.
                while (!result && tries < attemptLimit) {

                    try {

                        listening = true;
                        // Looper.prepare throws a RuntimeException if the thread already has a
                        // Looper; catching it lets later runs on the same thread continue.
                        try {
                            //set Looper
                            Looper.prepare();
                        } catch (RuntimeException ex) {
                            Logger.addRecordToLog("runtime exception: " + ex.getMessage());
                            ex.printStackTrace();
                        }

                        //host a port and accepts incoming connections
                        if (serverSocket == null) {
                            serverSocket = new ServerSocket(port);
                            serverSocket.setReuseAddress(true);
                        }
                        // Blocks until a peer connects or the socket is closed by
                        // closeListenerSocket.
                        socket = serverSocket.accept();

                        //open up an Input/Output-stream to communicate back with the client
                        dataInputStream = new DataInputStream(socket.getInputStream());

                        dataOutputStream = new DataOutputStream(socket.getOutputStream());

                        // The listener writes its acknowledgement before reading; SenderSocket
                        // also writes first, and the short UTF strings fit in the socket buffers.
                        dataOutputStream.writeUTF("acknowledged by:" + globalIP);

                        Logger.addRecordToLog("acknowledged by:" + globalIP);

                        dataOutputStream.flush();

                        String inputData = dataInputStream.readUTF();

                        // The data is queued before the post so the runnable finds it; each post
                        // consumes exactly one entry.
                        stackResponse.add(inputData);

                        Logger.addRecordToLog("read data:" + inputData);

                        handler.post(responseRunnable);

                        Logger.addRecordToLog("runnable posted");

                        result = true;

                    } catch (IOException e) {

                        try {
                            //to allow port to close off
                            Thread.sleep(500);
                            Logger.addRecordToLog("Thread.sleep(500)//for port to be freed");
                        } catch (Exception sleepException) {
                            sleepException.printStackTrace();
                        }

                        Logger.addRecordToLog(e.getMessage());

                        Logger.addRecordToLog("Failed to host, port used by other applications");

                        tries++;
                    } catch (Exception ex) {
                        try {
                            //give java some time to cleanly let go of port
                            Thread.sleep(500);
                            Logger.addRecordToLog("Thread.sleep(500)//for port to be freed");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Logger.addRecordToLog(ex.toString());
                        tries++;
                    } finally {
                        Logger.addRecordToLog("run finally block for: " + this.getClass().getName());

                        if (socket != null) {
                            try {
                                socket.close();

                                Logger.addRecordToLog("Listener's socket closed");

                            } catch (IOException e) {
                                e.printStackTrace();
                                Logger.addRecordToLog("Listener's socket closing attempt error:" + e.getMessage());
                            }
                        }


                        if (dataInputStream != null) {
                            try {
                                dataInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Logger.addRecordToLog("dataInputStream closing attempt error:" + e.getMessage());
                            } catch (Exception e) {
                                Logger.addRecordToLog(e.toString());
                            }
                        }

                        if (dataOutputStream != null) {
                            try {
                                dataOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Logger.addRecordToLog("dataOutputStream closing attempt error:" + e.getMessage());
                            } catch (Exception e) {
                                Logger.addRecordToLog(e.toString());
                            }
                        }

                        listening = false;
                    }
                }
            }

            return result;
        }
    }

    /**
     * A relay-mode tick sleeps 1 s and then polls the relay with "GetMessages"; SenderSocket
     * queues whatever the relay returns. Timer runs ticks one after another on a single thread, so
     * polls go out roughly once a second rather than every 300 ms. A direct-mode tick restarts the
     * listener when it is idle.
     */
    public class TimerRunnableListener extends TimerTask {
        @Override
        public void run() {

            try {


                if (isServerMode && !isSinglePlayerGame) {

                    Thread.sleep(1000);

                    //class instance below will call on handler to process messages from host
                    sendMessage(serverModeAddress, BingoActivity.globalIP, serverModePort, "GetMessages", true);

                } else {

                    if (!listening && serverListener != null) {

                        // An AsyncTask can be executed only once, so a FINISHED listener is rerun
                        // by calling doInBackground directly on the timer thread. That blocks the
                        // tick in accept(), and later ticks wait until it returns.
                        if (serverListener.getStatus() == AsyncTask.Status.FINISHED) {

                            Logger.addRecordToLog("timer setting serverListener.doInBackground()");

                            serverListener.doInBackground();

                        } else if (serverListener.getStatus() != AsyncTask.Status.RUNNING) {

                            // A PENDING listener (the first tick) is started normally; a RUNNING
                            // one is left alone.
                            Logger.addRecordToLog("timer setting serverListener.execute()");

                            serverListener.execute();
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.addRecordToLog(ex.toString());
            }
        }
    }

    //called from doInBackground to process response received from server
    private final Runnable responseRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                Logger.addRecordToLog("runnable executed, stack size: " + stackResponse.size());

                // The guard makes a post that finds the queue already drained do nothing.
                if (stackResponse.size() > 0) {

                    String input = stackResponse.get(0);

                    stackResponse.remove(0);

                    StringTokenizer s = new StringTokenizer(input, "~");

                    //ArrayList to return server Response
                    ArrayList<String> message = new ArrayList<>();

                    Logger.addRecordToLog("tokenizer size: " + s.countTokens());

                    while (s.hasMoreTokens()) {
                        message.add(s.nextToken());
                    }

                    String source = message.get(0);

                    //process messages sent from server to clients
                    if (source.compareTo("host") == 0 && !isHost) {
                        //message sent from host, to be processed by client

                        processMsgFromHost(message);

                    } else if (source.compareTo("client") == 0 && isHost) {
                        //message sent from client, to be processed by host

                        processMsgFromClient(message);
                    }
                }

            } catch (Exception ex) {
                Logger.addRecordToLog(ex.toString());
            }
        }
    };

    public class SenderSocket extends AsyncTask<Void, byte[], Boolean> {
        private String destination;
        private int port;
        private String message;

        /**
         * Kept in a field so the error path in sendMessage can close it.
         */
        private Socket socket;


        /**
         * Only stores the arguments; no connection is made until doInBackground runs.
         */
        public SenderSocket(String destination, int port, String message) throws IOException {
            this.destination = destination;
            this.port = port;
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(Void... arg) {

            Logger.addRecordToLog("sending: " + message + ", to destination: " + destination + ", on port: " + port);

            Boolean overAllResult = true;

            //if task is already cancelled, do not execute
            if (!isCancelled()) {
                socket = null;
                DataInputStream dataInputStream = null;
                DataOutputStream dataOutputStream = null;


                try {

                    if (isServerMode) {

                        //route the message through the relay server, keeping the original destination in the message
                        String serverModeMessage = message + "~" + destination;

                        destination = serverModeAddress;

                        port = serverModePort;

                        message = serverModeMessage;

                    }

                    socket = new Socket(destination, port);
                    // The socket is registered before any blocking I/O so closePage can close it
                    // while this task waits in readUTF.
                    senderSocketStack.add(socket);
                    dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    dataInputStream = new DataInputStream(socket.getInputStream());

                    dataOutputStream.writeUTF(message);
                    dataOutputStream.flush();
                    // Blocks until the peer replies: the listener's acknowledgement in direct
                    // mode, or queued messages from the relay.
                    String inputData = dataInputStream.readUTF();

                    //parse the response!
                    if (isServerMode) {
                        // The relay may return several messages in one reply, separated by '@';
                        // each one is queued and gets its own post to responseRunnable.
                        StringTokenizer s = new StringTokenizer(inputData, "@");

                        while (s.hasMoreTokens()) {
                            String newData = s.nextToken();

                            stackResponse.add(newData);

                            Logger.addRecordToLog("read data:" + newData);

                            handler.post(responseRunnable);

                            Logger.addRecordToLog("runnable posted");
                        }
                    }

                } catch (UnknownHostException uhe) {
                    Logger.addRecordToLog("Unable to find to host!" + uhe.toString());

                } catch (ConnectException ce) {
                    Logger.addRecordToLog("Connection refused!" + ce.toString());
                } catch (IOException ioe) {
                    Logger.addRecordToLog("Failed to connect to host!" + ioe.toString());

                } catch (Exception ex) {
                    Logger.addRecordToLog(ex.toString());
                } finally {

                    Logger.addRecordToLog("run finally block for: " + this.getClass().getName());

                    // Decrements the in-flight counter whether the send succeeded or failed, so
                    // sendMessage's throttle loop can move on.
                    executeJobProgress();

                    //close socket after it has been used
                    if (socket != null) {
                        try {

                            // If closePage already emptied the list, it has closed this socket
                            // too, so nothing is done here.
                            if (senderSocketStack.size() > 0) {
                                senderSocketStack.remove(socket);
                                socket.close();

                                Logger.addRecordToLog("SenderSocket closed");
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.addRecordToLog("SenderSocket closing attempt error:" + e.getMessage());
                        } catch (Exception e) {
                            Logger.addRecordToLog(e.toString());
                        }
                    }

                    try {
                        // Marks the finished task cancelled; the stream closes below still run.
                        cancel(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.addRecordToLog("SenderSocket cancelling and closing attempt error:" + e.getMessage());
                    }


                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.addRecordToLog("SenderSocket dataOutputStream closing attempt error:" + e.getMessage());
                        } catch (Exception e) {
                            Logger.addRecordToLog(e.toString());
                        }
                    }

                    if (dataInputStream != null) {
                        try {
                            dataInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.addRecordToLog("SenderSocket dataInputStream closing attempt error:" + e.getMessage());
                        } catch (Exception e) {
                            Logger.addRecordToLog(e.toString());
                        }
                    }

                }
            }

            return overAllResult;
        }
    }
}
