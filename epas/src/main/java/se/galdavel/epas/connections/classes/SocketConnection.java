/*
 * Keeps a TCP link to the card terminal, with every frame carrying a 4-byte big-endian length
 * prefix. connect() opens the socket under mSocketLock, starts the message processor and, on
 * success, a receive thread that reads header then payload, hands payloads to the processor and
 * reports link up on the first payload or link down on any read failure. send() frames outgoing
 * bytes the same way and pushes the keep-alive timer back, while onTimer() writes an empty frame
 * and closes the socket when retries run out. The socket, its streams, mConnected and mLinkUp are
 * shared by these threads, but only connect, forceCloseSocket and onTimer take mSocketLock.
 */
package se.galdavel.epas.connections.classes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import se.galdavel.epas.connections.interfaces.IConnection;
import se.galdavel.epas.connections.interfaces.IEpasClientReceiver;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.services.ApplicationSettings;
import se.galdavel.epas.utils.EpasMessageProcessor;
import se.galdavel.epas.utils.ILimitedTimeConditionCallback;
import se.galdavel.epas.utils.ITimerCallback;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.ThreadTimer;
import se.galdavel.epas.utils.Utils;
import se.galdavel.epas.utils.export.IPEndPoint;

/**
 * EPAS Card and I/O Controller xml API
 *
 * Implementation for socket based communications.
 */
class SocketConnection implements IConnection, ITimerCallback, ILimitedTimeConditionCallback {

    /**
     * Supplies the address and port used both by connect() and by the Android reachability probe
     * in onTimer().
     */
    private IPEndPoint mTerminalDetails = null;
    private boolean mUseKeepAlive = false;
    private boolean mIsAndroidEnv = false;
    /**
     * Taken from the first extra constructor argument, else 5000 ms. It bounds only the TCP
     * connect, not reads.
     */
    private int mConnectTimeoutMs;
    private Socket mSocket = null;
    private DataOutputStream mOutputStream;
    /**
     * This count survives between keep-alive ticks. It is reset after a successful keep-alive, and
     * after the link is given up on Android.
     */
    private int mConnectivityCheckRetryCount = 0;
    private DataInputStream mInputStream;
    /**
     * Created only after a successful connect. forceCloseSocket() interrupts it and drops the
     * reference.
     */
    private Thread mReceiveThread = null;
    /**
     * Stays null unless keep-alive is enabled and the socket connected. send() checks for null
     * before pushing it back.
     */
    private ThreadTimer mKeepAliveTimer = null;
    private ApplicationSettings mSettings;

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Fair lock that serialises socket creation, closing and keep-alive writes.
     */
    private Lock mSocketLock = new ReentrantLock(true);
    /**
     * Interval and first-fire delay for the keep-alive timer, read again on every connect().
     */
    private long mKeepAliveTimeout;
    private long mKeepAliveDueTimeout;
    /**
     * Set in connect(), cleared by forceCloseSocket() and by a receive failure. The receive loop
     * runs only while it is true.
     */
    private boolean mConnected;
    /**
     * Applied both to incoming length headers and to outgoing buffers. The 80000 default stays if
     * the settings lookup below fails.
     */
    private int mMaxAcceptableMessageLength = 80000;
    private EpasMessageProcessor mEpasMessageProcessor;
    /**
     * Becomes true only when the first complete payload arrives, so link-up is reported on
     * traffic, not on TCP connect.
     */
    private boolean mLinkUp = false;
    private EpasClientHandler mAppScheduler = null;
    private IEpasClientReceiver mEpasClientReceiver;

    public SocketConnection(ApiDefinitions.TerminalNetworkConnection connectionDetails, ApplicationSettings settings,
                            IEpasClientReceiver epasClientReceiver,
                            EpasClientHandler epasClientHandlers,
                            Object... objects) {
        mTerminalDetails = connectionDetails.TerminalConnectionDetails;
        mUseKeepAlive = connectionDetails.UseKeepAlive;
        mIsAndroidEnv = isAndroidEnv();
        // With no extra arguments the timeout is 5000; passing 3000 as the first argument gives
        // 3000.
        mConnectTimeoutMs = (objects == null || objects.length <= 0) ?
                5000 :
                (int) objects[0];
        mEpasClientReceiver = epasClientReceiver;
        mEpasMessageProcessor = new EpasMessageProcessor(epasClientReceiver);
        mSettings = settings;
        try {
            mMaxAcceptableMessageLength = (Integer) mSettings.getParameter(ApiDefinitions.AppParamIds.MAX_ACCEPTABLE_MESSAGE_LENGTH);
        } catch (Exception e) {
            Logger.Error(e.toString());
        }
        mAppScheduler = epasClientHandlers;
        mConnected = false;
    }

    @Override
    public boolean connect() {

        // Returns early while a socket object still exists. mSocket becomes null only in
        // forceCloseSocket(), which the link-down path reaches through disconnect(), so a later
        // connect() can reconnect.
        if (mConnected || mSocket != null)
            return mConnected;

        // mSocket is null here. The call still interrupts any receive thread left over and resets
        // the shared fields under the lock.
        forceCloseSocket();

        mEpasMessageProcessor.start();
        
        try {
            mSocketLock.lock();
            // Both settings are cast to long, so they must be stored as Long. Any other type lands
            // in the generic catch below, with mConnected still false.
            mKeepAliveTimeout = (long) mSettings.getParameter(ApiDefinitions.AppParamIds.TIMER_INTERVAL_FOR_TERMINAL_KEEPALIVE_TIMER);
            mKeepAliveDueTimeout = (long) mSettings.getParameter(ApiDefinitions.AppParamIds.DUE_TIME_FOR_TERMINAL_KEEPALIVE_TIMER);

            // The connect gives up after mConnectTimeoutMs. A failure arrives as IOException and
            // leaves mSocket null and mConnected false.
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(mTerminalDetails.getIpAddress(), mTerminalDetails.getPort()), mConnectTimeoutMs);
            mSocket = socket;
            mOutputStream = new DataOutputStream(mSocket.getOutputStream());
            mInputStream = new DataInputStream(mSocket.getInputStream());
            mConnected = true;
            // The lock is held through this pause, so keep-alive ticks and forceCloseSocket() wait
            // until connect finishes.
            Thread.sleep(500);

            if (mSocket.isConnected()) {
                if (mUseKeepAlive) {
                    // Fires first after the due time, then every interval, calling onTimer().
                    mKeepAliveTimer = new ThreadTimer(this, mKeepAliveDueTimeout, mKeepAliveTimeout, null);
                }
            } else {
                mSocket.close();
                mConnected = false;
            }
        } catch (IOException | InterruptedException e) {
            Logger.Error("Exception in Connect: " + e.getMessage());
            mConnected = false;
        } catch (Exception e) {
            Logger.Error("Exception in Connect: " + e.getMessage());
        } finally {
            mSocketLock.unlock();
        }
                
        // The receive thread is started outside the lock, and only when the connect succeeded.
        if (mConnected) {
            mReceiveThread = new Thread(this::receiveThread);
            mReceiveThread.start();           
        }
        return mConnected;
    }

    private void receiveThread() {
        byte[] message;
        byte[] messageLengthAndHeader;
        boolean socketFailure;
        int messageLengthFromHeader;
        int epasMessageHeaderSize = 4;
        boolean runThread = true;

        while (runThread && mConnected) {
            socketFailure = false;
            try {
                messageLengthAndHeader = getDataFromSocket(epasMessageHeaderSize);
                if (messageLengthAndHeader == null) {
                    runThread = false;
                    socketFailure = true;
                } else {
                    // 4-byte big-endian length prefix
                    messageLengthFromHeader =   Byte.toUnsignedInt(messageLengthAndHeader[3])
                                                + Byte.toUnsignedInt(messageLengthAndHeader[2]) * 0x100
                                                + Byte.toUnsignedInt(messageLengthAndHeader[1]) * 0x10000
                                                + Byte.toUnsignedInt(messageLengthAndHeader[0]) * 0x1000000;

                    // A zero-length frame, which is what onTimer() sends, consumes only its
                    // header. A header whose first byte is 0x80 or more overflows to a negative
                    // int and is ignored the same way. Example: 00 00 01 2C gives 300.
                    if (messageLengthFromHeader > 0) {
                        if (messageLengthFromHeader <= mMaxAcceptableMessageLength) {
                            message = getDataFromSocket(messageLengthFromHeader);
                            if (message == null) {
                                runThread = false;
                                socketFailure = true;
                            } else {
                                if (!mLinkUp) {
                                    mLinkUp = true;
                                    internalLinkStatusHandler(true);
                                }
                                // If the processor refuses the payload it is logged and dropped.
                                // The loop keeps reading.
                                if (!mEpasMessageProcessor.enqueue(message)) {
                                    Logger.Error("Unable to enqueue element for EpasMessageProcessor.");
                                }
                            }
                        } else {
                            // Example: a header announcing 90000 bytes against the 80000 limit is
                            // logged and its body skipped.
                            Logger.Debug("Invalid long packet length - " + messageLengthFromHeader);
                            // The payload is skipped, so the next header is read where it starts.
                            mInputStream.skipBytes(messageLengthFromHeader);
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.Debug("Socket exception: " + ex.toString());
                runThread = false;
                socketFailure = true;
            }
            // A failure takes the link down, also before link-up was reported, so that the
            // connection is torn down and connect() can connect again.
            if (socketFailure) {
                // Runs the link-down path on the receive thread itself. That path calls
                // disconnect(), which nulls mSocket and ends this loop via mConnected.
                mLinkUp = false;
                mConnected = false;
                internalLinkStatusHandler(false);
            }
        }
    }

    /**
     * Blocks until exactly bytesToRead bytes have arrived and returns null on failure. At end of
     * stream buf is set to null, and the next read on the null buffer throws, which ends the loop.
     */
    private byte[] getDataFromSocket(int bytesToRead) {
        byte[] buf = new byte[bytesToRead];
        int got = 0;
        int bytesRead;
        boolean goodToGo;

        while (bytesToRead > 0) {
            goodToGo = true;
            bytesRead = 0;
            try {
                // The offset advances by what each read returned. A 300-byte payload arriving as
                // 120 then 180 bytes fills 0..119, then 120..299.
                bytesRead = mInputStream.read(buf, got, bytesToRead);
            } catch(Exception e) {
                buf = null;
                bytesToRead = 0;
                goodToGo = false;
            }
            if (goodToGo) {
                if (bytesRead <= 0) {
                    buf = null;
                } else {
                    bytesToRead -= bytesRead;
                    got += bytesRead;
                }
            }
        }
        return buf;
    }

    /**
     * Closing the socket makes a read blocked on it throw, which ends the receive thread. The
     * thread is then interrupted after 100 ms. This can run on the receive thread itself through
     * internalLinkStatusHandler().
     */
    private void forceCloseSocket() {
        mSocketLock.lock();
        if (mSocket != null) {
           try {
               mSocket.close();
           }
           catch (Exception e) {

           }
        }
        try {
            if (mReceiveThread != null && mReceiveThread.isAlive()) {
                Thread.sleep(100);
                mReceiveThread.interrupt();
            }
        } catch (Exception e) {

        }
        mReceiveThread = null;
        mSocket = null;
        mConnected = false;
        mSocketLock.unlock();

    }

    /**
     * Closes the socket before stopping the processor and the timer. Any exception, including from
     * stopping a timer that was never created, is swallowed.
     */
    @Override
    public synchronized void disconnect() {
        try {
            forceCloseSocket();
            mEpasMessageProcessor.stop();
            if (mUseKeepAlive) {
                mKeepAliveTimer.stop();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns false for null, oversized or failed writes without closing anything. It does not
     * take mSocketLock.
     */
    @Override
    public boolean send(byte[] buffer) {
        boolean result = false;
        if (buffer == null) {
            Logger.Debug("Null parameter passed to Send method");
        } else {
            int length = buffer.length;
            if (length > mMaxAcceptableMessageLength) {
                Logger.Debug("Send: Message to be sent is too big");
            } else {
                byte[] packet = new byte[4 + length];
                System.arraycopy(buffer, 0, packet, 4, length);
                // Length 300 (0x12C) produces the header 00 00 01 2C, the inverse of the decoding
                // in receiveThread().
                packet[0] = (byte) ((length & (~0b00000000111111111111111111111111)) >> 24);
                packet[1] = (byte) ((length & 0b00000000111111110000000000000000) >> 16);
                packet[2] = (byte) ((length & 0b00000000000000001111111100000000) >> 8);
                packet[3] = (byte) (length & 0b00000000000000000000000011111111);
                try {
                    mOutputStream.write(packet, 0, packet.length);
                    if (mKeepAliveTimer != null) {
                        // Any successful send restarts the keep-alive countdown, so keep-alive
                        // frames go out only while the link is idle.
                        mKeepAliveTimer.change(mKeepAliveDueTimeout, mKeepAliveTimeout);
                    }
                    result = true;
                } catch (Exception e) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Writes an empty frame as keep-alive. When no attempt succeeds it closes the socket, which
     * makes the receive thread run the link-down path, and it stops the timer.
     */
    @Override
    public void onTimer(Object applicationObject) {
        boolean sentOk;
        int reachTimeoutMs  = 2000;
        try {
            mSocketLock.lock();
            if(mSocket != null && mSocket.isConnected()) {
                byte[] ka = new byte[] { 0, 0, 0, 0 };
                sentOk = false;
                try {
                    // The count starts where the last tick left it and the test is <=. With the
                    // default 5 and a count of 0, one tick makes at most six attempts.
                    long maxRetryCount=(Integer) mSettings.getParameter(ApiDefinitions.AppParamIds.MAX_TERMINAL_CONNECTION_CHECK_RETRY_COUNT, 5);
                    while (!sentOk && mConnectivityCheckRetryCount <= maxRetryCount) {
                        if (mIsAndroidEnv) {
                            // On Android each attempt first opens a separate connection to the
                            // same address within 2000 ms. If the write then throws, the outer
                            // catch leaves sentOk false.
                            if (isSocketConnected(mTerminalDetails.getIpAddress(), mTerminalDetails.getPort(), reachTimeoutMs)) {
                                mOutputStream.write(ka);
                                sentOk = true;
                                mConnectivityCheckRetryCount = 0;
                            } else {
                                mConnectivityCheckRetryCount++;
                                Logger.Debug("Not reachable. Retry count: " + mConnectivityCheckRetryCount);
                            }
                        } else {
                            try {
                                mOutputStream.write(ka);
                                sentOk = true;
                                mConnectivityCheckRetryCount = 0;
                            } catch (Exception ex) {
                                mConnectivityCheckRetryCount++;
                                Logger.Debug("Not reachable. Retry count: " + mConnectivityCheckRetryCount);
                            }
                        }
                    }
                } catch (Exception ex) {
                    sentOk = false;
                }

                if (sentOk) {
                    mKeepAliveTimer.change(mKeepAliveDueTimeout, mKeepAliveTimeout);
                } else {
                    // Closing here does not clear mConnected or mSocket. The cleanup happens when
                    // the blocked read fails on the receive thread.
                    mSocket.close();
                    mKeepAliveTimer.stop();
                    if (mIsAndroidEnv) {
                        // Only Android resets the count on failure. Elsewhere it stays above the
                        // limit until a later successful write resets it.
                        mConnectivityCheckRetryCount = 0;
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.Error("Exception :" + e.getMessage());
        }
        finally {
            mSocketLock.unlock();
        }
    }

    /**
     * The probe socket is closed by try-with-resources, so it never carries traffic.
     */
    private boolean isSocketConnected(final String ipAddress, final int port, final int timeout) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ipAddress, port), timeout);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Treats the presence of the ANDROID_ROOT environment variable as meaning Android.
     */
    private boolean isAndroidEnv() {
        return System.getenv("ANDROID_ROOT") != null;
    }

    @Override
    public boolean checkCondition() {
        return mSocket != null && mSocket.isConnected();
    }

    /**
     * On link down the socket, processor and timer are stopped first, then the receiver's expected
     * replies are cancelled. The scheduler gets the state in both cases.
     */
    private void internalLinkStatusHandler(Boolean linkState) {
        if (!linkState) {
            disconnect();
            mEpasClientReceiver.cancelExpectedReplies();
        }
        mAppScheduler.wrapAction(Utils.ActionType.LINK_STATUS, linkState);
    }
}
