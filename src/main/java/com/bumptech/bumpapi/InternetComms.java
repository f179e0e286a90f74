/*
 * Runs the client's HTTP exchange with a session server through one shared instance. A Timer fires
 * every IP_HEARTBEAT milliseconds and, while no transfer is outstanding, calls
 * sendBumpDataToServer. When no server name is known, that call first queues a lookup to the
 * directory URL. The lookup reply stores "servername" and "servertime", and later calls POST the
 * data manager's pending records to that server on a retry interval. Replies return through
 * asyncSuccessForUrl, which parses a tagged, length-prefixed stream into BumpDataRecords, tightens
 * clock-offset bounds and reports availability to the listener. asyncFailureForUrl forgets the
 * server so the next beat looks it up again, and transferInProgress is the gate shared by the
 * timer thread and these callbacks.
 */
package com.bumptech.bumpapi;

import com.bumptech.bumpapi.http.AndroidHttpImpl;
import com.bumptech.bumpapi.http.AsyncHttpJob;
import com.bumptech.bumpapi.http.AsyncHttpQueue;
import com.bumptech.bumpapi.http.HttpJob;
import com.bumptech.bumpapi.http.HttpJobCallback;
import com.bumptech.bumpapi.http.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/* package */class InternetComms implements HttpJobCallback {

    /**
     * Shared instance returned by getInstance and replaced by getFreshInstance.
     */
    private static InternetComms _instance;
    /**
     * Heartbeat period in milliseconds; networkOn casts it to long for Timer.scheduleAtFixedRate.
     */
    protected static float IP_HEARTBEAT = 500;
    /**
     * Default milliseconds between server posts while connecting, used when no usable
     * "serverretryactive" record exists.
     */
    protected static float SERVER_ACTIVE_RETRY_TIME = 800;

    /**
     * Request bodies of this many bytes or more are left out of latency sampling, because their
     * upload time would widen the measured round trip.
     */
    private static final int SMALL_PAYLOAD = 900;

    //Various statistical
    static int ipCommsCount = 0;
    /**
     * Counter kept alongside ipCommsCount; nothing in this class changes it.
     */
    static int threadsInAsyncSuccess = 0;

    /**
     * Zeroed by resetForFirstConnection and exposed through getReceivedBytes.
     */
    private int receivedBytes;
    private int sentBytes;
    /**
     * 1 while an asynchronous request is outstanding, 0 otherwise; the heartbeat and
     * sendBumpDataToServer send nothing while it is nonzero, and every callback path that ends a
     * transfer sets it back to 0.
     */
    private int transferInProgress;

    /**
     * Changed only through setNetworkAvailable, so the listener hears each transition exactly
     * once.
     */
    private boolean networkAvailable;

    // For server polling
    private double timeToQueryServerAgain;

    /**
     * Milliseconds added to the current time to schedule the next post; 1200 when idle unless a
     * record overrides it.
     */
    private double currentServerRetryTime;

    // Success callbacks may arrive together; only one is handled at a time.
    public Object downloadLock;

    /**
     * Replaced on every networkOn and cancelled by networkOff, so at most one heartbeat schedule
     * runs per instance.
     */
    private Timer ipHeartbeatTimer;
    private BumpDataManager dataManager;

    // The directory is asked for the session server; the bumpapi.directory property points it elsewhere.
    private final String serverAddressQueryURL = System.getProperty("bumpapi.directory",
            "https://www.server-directory.example/servernameA1");
    /**
     * Latency samples taken since the last reset; computeLatency accepts the first sample
     * unconditionally and any tighter bound during the first ten.
     */
    private int successful_server_queries;
    /**
     * Latched once the goodbye record has been seen; after that, sendBumpDataToServer returns at
     * once for this instance.
     */
    private boolean saidGoodbye;
    /**
     * Set by networkFlush and cleared at the start of the next successful response.
     */
    boolean didFlush;

    /**
     * Told of availability changes; StateMachine uses them to move between warming and idle.
     */
    private InternetCommsListener ipCommsListener;

    // Consecutive responses without the expected "AA" header tag
    private int badServerHeader;

    // HTTP connectivity to WAN

    private InternetComms() {

        // Counts constructions, including those made by getFreshInstance.
        ipCommsCount++;
        //initialize data members
        networkAvailable = false;
        // Must be assigned before resetForFirstConnection, which writes the "goodbye" record
        // through it.
        dataManager = BumpDataManager.getInstance();
        resetForFirstConnection();
        // We want to make sure we don't get multiple threads in here at once.
        downloadLock = new Object();
    }

    /**
     * Returns the instance to its pre-connection state: goodbye is cleared, counters are zeroed
     * and the network is reported unavailable (notifying the listener if it was up). A next-query
     * time of 0 is already past, so the first heartbeat posts immediately, and the retry interval
     * returns to the 1200 ms idle default. "servername" is not touched, so a known server is kept.
     */
    public void resetForFirstConnection() {
        dataManager.setRecInt("goodbye", 0);

        receivedBytes = 0;
        sentBytes = 0;
        transferInProgress = 0;

        setNetworkAvailable(false);

        timeToQueryServerAgain = 0;
        currentServerRetryTime = 1200;

        saidGoodbye = false;
        successful_server_queries = 0;
    }

    /**
     * Creates the instance lazily on the first call and returns the same object afterwards.
     */
    public static InternetComms getInstance() {
        if (_instance == null)
            _instance = new InternetComms();
        return _instance;
    }

    /**
     * Builds a new instance and makes it the one getInstance returns from then on.
     */
    public static InternetComms getFreshInstance() {
        _instance = new InternetComms();
        return _instance;
    }

    /**
     * Switches to the connecting interval: 800 ms by default, or the "serverretryactive" record
     * (in seconds) times 1000 when it has data and exceeds 0.2. For example, 0.5 gives 500 ms,
     * while 0.1 is ignored and leaves 800. The next post is then scheduled that far from now.
     */
    public void startActiveServerPoll() {
        // We're in a connecting state- shorter heartbeat
        currentServerRetryTime = SERVER_ACTIVE_RETRY_TIME;
        if (dataManager.getRecHasData("serverretryactive") != 0
                && dataManager.getRecDouble("serverretryactive") > 0.2)
            currentServerRetryTime = dataManager
                    .getRecDouble("serverretryactive") * 1000;
        timeToQueryServerAgain = System.currentTimeMillis()
                + currentServerRetryTime;
    }

    /**
     * Switches to the idle interval the same way: 1200 ms by default, or "serverretryidle" seconds
     * times 1000 when it is present and above 0.2, counted from now.
     */
    public void stopActiveServerPoll() {
        // we're idling- long heartbeat
        currentServerRetryTime = 1200;
        if (dataManager.getRecHasData("serverretryidle") != 0
                && dataManager.getRecDouble("serverretryidle") > 0.2)
            currentServerRetryTime = dataManager
                    .getRecDouble("serverretryidle") * 1000;
        timeToQueryServerAgain = System.currentTimeMillis()
                + currentServerRetryTime;
    }

    /**
     * Synchronized because the timer thread, networkFlush and asyncSuccessForUrl all call it. It
     * stamps "handsettime" in seconds, then either posts records to the known server when the
     * retry time has come, or queues a directory lookup when no server name is held. The async
     * flag only affects the post path.
     */
    public synchronized void sendBumpDataToServer(boolean async) {
        dataManager.setRecDouble("handsettime", System.currentTimeMillis() / 1000.0);
        if (saidGoodbye) return; // do not attempt any more comm from this instance.

        // Seeing the goodbye record latches saidGoodbye and makes the post due now, so the goodbye
        // goes out without waiting for the retry interval.
        if (dataManager.getRecInt("goodbye") == 1) {
            saidGoodbye = true;
            timeToQueryServerAgain = System.currentTimeMillis() - 1;
        }
        if (dataManager.getRecInt("hello") == 1) {

        }

        // Only one request at a time, except that the goodbye post is sent even while another
        // transfer is outstanding.
        if (transferInProgress != 0 && !saidGoodbye)
            return;

        // Known server; use same address as before.
        if (dataManager.getRecHasData("servername") != 0) {
            // Time for a heartbeat; connect to our server!
            if (timeToQueryServerAgain > System.currentTimeMillis())
                return;

            byte[] postPayload = dataManager.createPostPayloadFromRecords(true);
            // The next post is scheduled before sending, so a slow or failed request still leaves
            // a full interval before the next attempt.
            timeToQueryServerAgain = System.currentTimeMillis()
                    + currentServerRetryTime;
            AsyncHttpJob serverCommsJob = new AsyncHttpJob(
                    dataManager.getRecString("servername"), 60000, false, this);
            // asyncSuccessForUrl tells the two kinds of reply apart by this tag.
            serverCommsJob.setJobTag("server_comms_job");
            serverCommsJob.setRequestBody(postPayload);

            serverCommsJob.setPostBoundary("B879ah3wiuh");
            // The async path raises the gate so heartbeats pause until a callback clears it. The
            // synchronous path leaves the gate at 0 and only prints exceptions.
            if (async) {
                transferInProgress = 1;
                AsyncHttpQueue.getInstance().submitJob(serverCommsJob);
            } else {
                try {
                    AndroidHttpImpl syncRequest = new AndroidHttpImpl();
                    syncRequest.doRequest(serverCommsJob);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A little different- we're looking for our Server's name! Let's find it.
            successful_server_queries = 0;
            // A new server is being sought, so latency sampling restarts. The lookup query carries
            // bumpid, build version, locale and time zone, plus longitude, latitude and accuracy
            // when "gpsnew" has data, each given three decimals by StringUtil.format.
            transferInProgress = 1;
            String serverNameRequestString = serverAddressQueryURL + "?hello=1"
                    + "&time=1" + "&bumpid="
                    + dataManager.getRecString("bumpid") + "&bumpversion="
                    + dataManager.getHardwareAdapter().getBuildVersion()
                    + "&locale="
                    + dataManager.getHardwareAdapter().getLocale()
                    + (dataManager.getRecHasData("gpsnew") != 0 ? "&gpslong="
                    + StringUtil.format(dataManager
                    .getRecDouble("gpslong")) : "")
                    + (dataManager.getRecHasData("gpsnew") != 0 ? "&gpslat="
                    + StringUtil.format(dataManager
                    .getRecDouble("gpslat")) : "")
                    + (dataManager.getRecHasData("gpsnew") != 0 ? "&gpsaccuracy="
                    + StringUtil.format(dataManager
                    .getRecDouble("gpsaccuracy")) : "")
                    + "&timezone="
                    + dataManager.getHardwareAdapter().getTimeZone();
            AsyncHttpJob serverNameRequestJob = new AsyncHttpJob(
                    serverNameRequestString, 6000, false, this);
            serverNameRequestJob.setJobTag("server_name_request_job");
            // Always queued asynchronously, whatever the async argument; the gate set above is
            // cleared by the success or failure callback.
            AsyncHttpQueue.getInstance().submitJob(serverNameRequestJob);
        }
    }

    public void ipHeartBeatRun() {
        sendBumpDataToServer(true);
    }

    /**
     * Restarts the heartbeat: the old timer is cancelled and a new one runs immediately, then
     * every IP_HEARTBEAT ms (500 gives two beats a second).
     */
    public void networkOn() {
        if (ipHeartbeatTimer != null) {
            ipHeartbeatTimer.cancel();
            ipHeartbeatTimer = null;
        }

        // UpdateThe heartbeat timer.
        ipHeartbeatTimer = new Timer();
        // Start sending and receiving with heartbeats.
        TimerTask heartbeattask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; a beat that lands during an outstanding transfer is
                // simply skipped.
                if (transferInProgress == 0)
                    ipHeartBeatRun();
            }
        };
        ipHeartbeatTimer.scheduleAtFixedRate(heartbeattask, 0,
                (long) IP_HEARTBEAT);
    }

    /**
     * Stops heartbeats, shuts down the shared request queue and reports the network as
     * unavailable.
     */
    public void networkOff() {
        if (ipHeartbeatTimer != null) {
            ipHeartbeatTimer.cancel();
            ipHeartbeatTimer = null;
        }

        // Shut down network queue
        AsyncHttpQueue.getInstance().shutDown();
        setNetworkAvailable(false);
    }

    public void networkFlush() {
        didFlush = true;
        // Setting the next-query time into the past lets the send below post immediately instead
        // of waiting out the retry interval.
        timeToQueryServerAgain = System.currentTimeMillis() - 1;
        sendBumpDataToServer(true);
    }

    public void reestablishLatency() {
        // The next latency sample counts as the first, so both offset bounds are replaced without
        // comparison.
        successful_server_queries = 0;
    }

    public int getReceivedBytes() {
        return receivedBytes;
    }

    public int getSentBytes() {
        return sentBytes;
    }

    public int getTransferInProgress() {
        return transferInProgress;
    }

    public boolean getNetworkAvailable() {
        return networkAvailable;
    }

    private void setNetworkAvailable(boolean network_available) {
        // Repeated calls with the same value do nothing, so the listener is only called on real
        // transitions.
        if (networkAvailable == network_available)
            return;
        else
            networkAvailable = network_available;
        if (ipCommsListener != null) {
            ipCommsListener
                    .internetCommsNetworkAvailabilityChange(network_available);
        }
    }

    /**
     * Any request failure drops the server name so the next heartbeat asks the directory again. It
     * also restarts latency sampling, reports the network down and reopens the transfer gate.
     */
    public void asyncFailureForUrl(HttpJob job, Exception exception) {
        dataManager.setRecString("servername", "");
        dataManager.setRecHasData("servername", 0);
        successful_server_queries = 0;
        setNetworkAvailable(false);
        transferInProgress = 0;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked for. It stops once
     * fieldSize bytes are in or read reports end of stream, and any bytes left unfilled keep the
     * fill value 0x30.
     */
    public byte[] readNextFieldFromReader(InputStream in, int fieldSize) throws IOException {
        byte[] buffer = new byte[fieldSize];
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0x30;

        int read = 0;
        int readSoFar = 0;
        int remaining = fieldSize;
        do {
            read = in.read(buffer, readSoFar, remaining);
            readSoFar += read;
            if (read > 0) {
                remaining -= read;
            }
        } while (!(read < 0 || remaining <= 0));

        return buffer;
    }

    /**
     * Bounds the server-minus-client clock offset. The request left at t1 (the argument, in
     * seconds) and the reply arrived at t2, so the server stamp s12 gives s12 - t1 as an upper
     * bound and s12 - t2 as a lower bound. For example, t1 = 100.0, t2 = 100.4 and s12 = 250.3
     * give bounds of 150.3 and 149.9. Only tighter bounds replace the stored ones, and both send
     * statuses are flagged so the server receives the pair together.
     */
    private void computeLatency(double latencyQueryStartTime) {
        successful_server_queries++;
        double t2 = System.currentTimeMillis() / 1000.0;
        double s12 = dataManager.getRecDouble("servertime");
        double maxoffset = s12 - latencyQueryStartTime;
        double minoffset = s12 - t2;
        // If we crossed or are about to cross each other: forget it.
        // We don't change things just yet and check min/max on the next
        // query.

        if (minoffset > dataManager.getRecDouble("minoffset")
                || successful_server_queries == 1) {
            // Within the first ten samples any tighter lower bound is accepted; after that it must
            // leave at least half the old window, otherwise sampling restarts. For example, with
            // stored bounds 149.9 and 150.3 (width 0.4), a new minimum of 150.2 leaves 0.1, which
            // is less than 0.2, so it is rejected and the count resets.
            if (successful_server_queries <= 10
                    || (dataManager.getRecDouble("maxoffset") - minoffset) >= 0.5 * (dataManager
                    .getRecDouble("maxoffset") - dataManager
                    .getRecDouble("minoffset"))) {
                dataManager.setRecDouble("minoffset", minoffset);
                dataManager.setRecSendStatus("minoffset", 1);
                dataManager.setRecSendStatus("maxoffset", 1);
            } else
                successful_server_queries = 0;
        }
        if (maxoffset < dataManager.getRecDouble("maxoffset")
                || successful_server_queries == 1) {
            // Same test for the upper bound, measured from the stored minimum.
            if (successful_server_queries <= 10
                    || (maxoffset - dataManager.getRecDouble("minoffset")) >= 0.5 * (dataManager
                    .getRecDouble("maxoffset") - dataManager
                    .getRecDouble("minoffset"))) {
                dataManager.setRecDouble("maxoffset", maxoffset);
                dataManager.setRecSendStatus("minoffset", 1);
                dataManager.setRecSendStatus("maxoffset", 1);
            } else
                successful_server_queries = 0;
        }
        // If the bounds have crossed, the count resets so the next sample overwrites both of them.
        if (dataManager.getRecDouble("maxoffset")
                - dataManager.getRecDouble("minoffset") < 0)
            successful_server_queries = 0;
    }

    public void asyncSuccessForUrl(HttpJob job, InputStream inputStream) {
        // Callbacks can arrive together; holding downloadLock means records and the gate are
        // updated by one response at a time.
        synchronized (downloadLock) {
            try {
                if (didFlush) {
                    didFlush = false;
                }
                // A directory reply is comma-separated: the server name, then an optional server
                // time in seconds, e.g. "name,1234.5".
                if (job.getJobTag() == "server_name_request_job") {
                    String line = HttpUtil.getStringFromStream(inputStream);

                    String[] serverVars = StringUtil.split(line.trim(), ",");
                    if (serverVars.length > 0) {
                        String servername = serverVars[0];

                        dataManager.setRecString("servername", servername);
                        dataManager.setRecHasData("servername", 1);

                        if (serverVars.length > 1) {
                            String servertime = serverVars[1];
                            dataManager.setRecDouble("servertime", Double
                                    .parseDouble(servertime));
                            dataManager.setRecHasData("servertime", 1);
                        }
                    }
                    // Rough latency estimates
                    boolean delay_meas_valid = true;
                    // We don't use the roundtrip to measure latency if it's a big payload.
                    if (job.getRequestBody() != null) {
                        if (job.getRequestBody().length >= SMALL_PAYLOAD)
                            delay_meas_valid = false;
                    }
                    // This is when the request was made
                    double jobStartTime = job.getJobStartTime() / 1000.0;
                    if (delay_meas_valid)
                        computeLatency(jobStartTime);

                    // Can't wait; just send what's here
                    timeToQueryServerAgain = System.currentTimeMillis();
                    successful_server_queries = 0;
                    // Marks hello and the identity records for sending, and the optional profile
                    // and GPS records only when they hold data.
                    dataManager.setRecInt("hello", 1);
                    dataManager.setRecSendStatus("hello", 1);
                    dataManager.setRecSendStatus("bumpid", 1);
                    dataManager.setRecSendStatus("hardwareid", 1);
                    dataManager.setRecSendStatus("bumpversion", 1);
                    dataManager.setRecSendStatus("osid", 1);
                    if (dataManager.getRecHasData("starttime") != 0)
                        dataManager.setRecSendStatus("starttime", 1);
                    if (dataManager.getRecHasData("myname") != 0)
                        dataManager.setRecSendStatus("myname", 1);
                    if (dataManager.getRecHasData("gpstime") != 0)
                        dataManager.setRecSendStatus("gpstime", 1);
                    if (dataManager.getRecHasData("gpsnew") != 0)
                        dataManager.setRecSendStatus("gpsnew", 1);
                    if (dataManager.getRecHasData("gpslong") != 0)
                        dataManager.setRecSendStatus("gpslong", 1);
                    if (dataManager.getRecHasData("gpslat") != 0)
                        dataManager.setRecSendStatus("gpslat", 1);
                    if (dataManager.getRecHasData("gpsaccuracy") != 0)
                        dataManager.setRecSendStatus("gpsaccuracy", 1);

                    // The gate must be reopened before the call below; otherwise
                    // sendBumpDataToServer would return at its in-progress check.
                    transferInProgress = 0;

                    sendBumpDataToServer(true);
                    return;
                }

                if (job.getJobTag() != "server_comms_job"){ //Only comm-jobs should be caught
                    return;
                }

                // How the sessions go.

                // <Header stuff>
                // Stream structure: AA<8 byte header
                // length>B<header(field,length,type)><data stream for each
                // field>

                int headerTagLen = 2;
                // A session reply must begin with the two-byte tag "AA".
                byte[] buf = readNextFieldFromReader(inputStream, headerTagLen);

                String headerTag = new String(buf, "UTF-8");
                if (!headerTag.equals("AA")) {
                    // The first two bad tags in a row resubmit the same job, leaving the gate
                    // raised so heartbeats wait for the retry. The third drops the server name and
                    // reopens the gate, so the next beat looks the server up again.
                    if (++badServerHeader >= 3) {
                        dataManager.setRecString("servername", "");
                        dataManager.setRecHasData("servername", 0);
                        successful_server_queries = 0;
                        transferInProgress = 0;
                        return;
                    } else {
                        AsyncHttpQueue.getInstance().submitJob((AsyncHttpJob) job);
                        return;
                    }
                } else {
                    badServerHeader = 0;
                }

                int headerLenLen = 8;
                // The header length is eight ASCII digits, e.g. "00000042" for 42, followed by one
                // separator byte that is skipped.
                buf = readNextFieldFromReader(inputStream, headerLenLen);
                String headerLenStr = new String(buf, "UTF-8");
                int headerLenVal = Integer.parseInt(headerLenStr);

                inputStream.skip(1);

                // header header stuff over, read actual header items
                String header;
                String[] headerfields;
                if (headerLenVal > 0) {
                    // The length counts the header's trailing byte, so one byte fewer is read and
                    // the last one is skipped. The header is a ';'-separated list of "name,size"
                    // entries whose data follow in the same order, e.g. "myname,5;servertime,10".
                    buf = readNextFieldFromReader(inputStream, headerLenVal - 1);
                    header = new String(buf, "UTF-8");

                    inputStream.skip(1); // last byte gets added in for the header
                    // header.
                    headerfields = StringUtil.split(header, ";");
                } else {
                    // An empty header ends the exchange without updating records, latency or
                    // availability.
                    header = "";
                    headerfields = null;
                    transferInProgress = 0;
                }
                if (headerfields != null) {
                    // Running offset of the next field's data within the stream.
                    int dataStart = headerTagLen + headerLenLen + 1
                            + headerLenVal;
                    for (int recordIdx = 0; recordIdx < headerfields.length; recordIdx++) {

                        String headerField = headerfields[recordIdx];
                        String fieldsplit[] = StringUtil.split(headerField, ",");
                        String fieldname = fieldsplit[0];
                        int fieldsize = Integer.parseInt(fieldsplit[1]);
                        String fielddata = "";
                        // Each field is read even when its name is unknown, which keeps the stream
                        // aligned for the fields after it.
                        buf = readNextFieldFromReader(inputStream, fieldsize);

                        dataStart += fieldsize;

                        BumpDataRecord brec = dataManager
                                .getRecordForName(fieldname);

                        if (brec != null) {

                            // Image and data fields stay as raw bytes; every other type is decoded
                            // as UTF-8 text.
                            if (brec.getBType() == BumpDataRecord.BT_IMAGE || brec.getBType() == BumpDataRecord.BT_DATA) {

                            } else {
                                fielddata = new String(buf, "UTF-8");
                            }

                            // A "bumpid" sent by the server never overwrites the local one. For
                            // other records, the matching type stores the value and sets both
                            // hasdata and getstatus to 1.
                            if (!brec.getRecName().equals("bumpid")) {

                                if (brec.getBType() == BumpDataRecord.BT_INT) {

                                    brec.setNumint(Integer.parseInt(fielddata));
                                    brec.setHasdata(1);
                                    brec.setGetstatus(1);
                                }
                                if (brec.bType == BumpDataRecord.BT_DOUBLE) {

                                    brec.setNum(Double.parseDouble(fielddata));
                                    brec.setHasdata(1);
                                    brec.setGetstatus(1);
                                }
                                if (brec.bType == BumpDataRecord.BT_STRING) {

                                    brec.setString_data(fielddata);
                                    brec.setHasdata(1);
                                    brec.setGetstatus(1);
                                }
                                if (brec.bType == BumpDataRecord.BT_IMAGE) {

                                    brec.image_data = buf;
                                    brec.setHasdata(1);
                                    brec.setGetstatus(1);
                                }
                                if (brec.bType == BumpDataRecord.BT_DATA) {

                                    brec
                                            .setBin_data(buf);
                                    brec.setHasdata(1);
                                    brec.setGetstatus(1);
                                }
                            }
                        }
                    }

                    // Rough latency estimates; skipped for big payloads.
                    boolean delay_meas_valid = true;
                    if (job.getRequestBody() != null) {
                        if (job.getRequestBody().length >= SMALL_PAYLOAD)
                            delay_meas_valid = false;
                    }
                    double jobStartTime = job.getJobStartTime() / 1000.0;
                    if (delay_meas_valid)
                        computeLatency(jobStartTime);
                    // A fully parsed reply marks the network up, which lets StateMachine move from
                    // warming to idle.
                    setNetworkAvailable(true);

                    transferInProgress = 0;
                }
            } catch (Exception ex) {
                // Any I/O or parse error reopens the gate and records the message as a client
                // error. The server name is kept, so the next beat posts to the same server.
                ex.printStackTrace();
                transferInProgress = 0;
                String eMessage = ex.getMessage();
                if (eMessage == null)
                    eMessage = "no exception message.";
                BumpDataManager.getInstance().setClientError("InetCom_519:error handling server response -- " + eMessage);
            }
        }
    }

    public void sayGoodBye() {
        // Only marks the record; the next sendBumpDataToServer sees it, latches saidGoodbye and
        // posts at once.
        dataManager.setRecInt("goodbye", 1);
        dataManager.setRecSendStatus("goodbye", 1);
    }

    public void setInternetCommsListener(InternetCommsListener listener) {
        ipCommsListener = listener;
        // Pushes the current availability straight away, so a new listener starts in step.
        if (ipCommsListener != null)
            ipCommsListener
                    .internetCommsNetworkAvailabilityChange(networkAvailable);
    }
}
