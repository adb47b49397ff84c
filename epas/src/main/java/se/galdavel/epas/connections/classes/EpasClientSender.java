package se.galdavel.epas.connections.classes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import se.galdavel.epas.connections.interfaces.IConnection;
import se.galdavel.epas.connections.interfaces.IEpasClientSender;
import se.galdavel.epas.messages.EpasMessageWithResponse;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.services.ApplicationSettings;
import se.galdavel.epas.utils.EpasDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.NotificationEventPool;
import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.export.Globals;
import se.galdavel.epas.utils.export.Pair;

/**
 * EPAS Card and I/O Controller xml API
 *
 * Implementation for EPAS Client Sender interface
 */
class EpasClientSender implements IEpasClientSender {

    private ApplicationSettings mSettings;
    /**
     * The receiving side reads this list through getExpectedReplies(). clearExpectedReplies() and
     * removeExpectedReply() take no lock themselves, so callers hold getExpectedRepliesLock()
     * around them.
     */
    private List<EpasMessage> mExpectedReplies = new ArrayList<>();
    /**
     * A fair lock, so waiting threads get it in arrival order.
     */
    private Lock mExpectedRepliesLock = new ReentrantLock(true);
    private IConnection mConn = null;

    public EpasClientSender(ApplicationSettings settings) {
        mSettings = settings;
    }

    @Override
    public void setTerminalConnection(IConnection connection) {
        mConn = connection;
    }

    @Override
    public List<EpasMessage> getExpectedReplies() {
        return mExpectedReplies;
    }

    @Override
    public Lock getExpectedRepliesLock() {
        return mExpectedRepliesLock;
    }

    @Override
    public void clearExpectedReplies() {
        mExpectedReplies.clear();
    }

    @Override
    public void removeExpectedReply(int index) {
        mExpectedReplies.remove(index);
    }

    @Override
    public Pair<ApiDefinitions.ApiResult, Object> sendAndParseResponse(EpasMessageWithResponse msg, long timeoutMilliseconds) {
        ApiDefinitions.ApiResult result;
        Object response = null;
        try {
            if (msg == null) {
                result = ApiDefinitions.ApiResult.ErrorLibraryFailure;
            }
            else {
                result = sendEpasMessageAndWait(msg, timeoutMilliseconds);
                if(result == ApiDefinitions.ApiResult.OK) {
                    response = msg.parseResponse();
                    if (response == null) {
                        result = ApiDefinitions.ApiResult.ErrorParseFailure;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.Error("Exception in EnableCardReaders: " + ex.getMessage());
            result = ApiDefinitions.ApiResult.ErrorLibraryFailure;
        }
        return new Pair<> (result, response);
    }

    /**
     * Sends parameter msg over the network connection and if timeoutMilliseconds is non-zero waits for a reply.
     * @param msg Any type of EpasMessage. normally any request other than an abort.
     * @param timeoutMilliseconds Time to wait in milli seconds for a reply to be received
     * @return Result of the operation: success or failure and type of failure.
     */
    @Override
    public ApiDefinitions.ApiResult sendEpasMessageAndWait(EpasMessage msg, long timeoutMilliseconds) {
        ApiDefinitions.ApiResult result = ApiDefinitions.ApiResult.ErrorLibraryFailure;
        boolean replyExpected = false;
        boolean replySignalled = false;
        if (mConn == null) {
            result = ApiDefinitions.ApiResult.ErrorNotConnected;
        }
        else {
            // Get the xml representation of the object to be sent.
            byte[] raw = msg.prepareForSending();
            // A null or empty encoding sends nothing, and the result stays ErrorLibraryFailure.
            if (raw != null && raw.length > 0) {
                if ((msg.mMsgClass == EpasDefinitions.MessageClass.SERVICE)
                        && (msg.mMsgType == EpasDefinitions.MessageType.REQUEST)
                        && (msg.mMsgCat != EpasDefinitions.MessageCategory.ABORT)) {
                    // Add message to queue handled by message dispatcher on this side
                    // and register state so that a reply can be identified
                    mExpectedRepliesLock.lock();
                    msg.mReplyNotification = NotificationEventPool.get();
                    mExpectedReplies.add(msg);
                    replyExpected = true;
                    mExpectedRepliesLock.unlock();
                }
                // Send the message to the card terminal
                if (!mConn.send(raw)) {
                    result = ApiDefinitions.ApiResult.ErrorCommunicationsFailure;
                }
                else {
                    if (Globals.getInstance().mTxnEnv.LogXmlMessages) {
                        Logger.LogXml(">>>> OUT", new String(raw, StandardCharsets.UTF_8));
                    }
                    if (replyExpected && (timeoutMilliseconds != 0) && (msg.mReplyNotification != null)) {
                        // We have a synchronous message operation so we now need to wait for a reply
                        if (msg.mReplyNotification.waitOne(timeoutMilliseconds)) {
                            replySignalled = true;
                            if (msg.mReply != null) {
                                result = ApiDefinitions.ApiResult.OK;
                            }
                            else {
                                result = ApiDefinitions.ApiResult.ErrorCommunicationsFailure;
                            }
                        }
                        else {
                            result = ApiDefinitions.ApiResult.ErrorResponseTimeout;
                        }
                    }
                    else {
                        result = ApiDefinitions.ApiResult.OK;
                    }
                }
            }
            // The notification goes back to the pool only once it has been signalled. On a send
            // failure, a timeout or a zero timeout the message stays registered, and a late reply or
            // a cancellation may still signal it.
            if (replySignalled) {
                NotificationEventPool.release(msg.mReplyNotification);
            }
        }
        return result;
    }

    /**
     * Sends an EpasMessage object to the card terminal handled by the current instance of the library
     *
     * @param msg of type EpasMessage
     * @return Success or type of failure
     */
    @Override
    public ApiDefinitions.ApiResult sendEpasMessage(EpasMessage msg) {
        // A zero timeout means the message is still registered for a reply, but this call does not
        // wait for it.
        return sendEpasMessageAndWait(msg, 0);
    }

    /**
     * Sends a raw xml message string directly to the card terminal connected to this instance of the library.
     *
     * @param xml utf-8 string
     * @return Success or type of failure.
     */
    @Override
    public ApiDefinitions.ApiResult sendRawXml(String xml) {
        // Raw XML bypasses reply registration, so no reply is tracked. Input that fails
        // StringUtils.isNoneEmpty returns ErrorInvalidParameter.
        ApiDefinitions.ApiResult result = ApiDefinitions.ApiResult.ErrorInvalidParameter;
        if (StringUtils.isNoneEmpty(xml)) {
            if (mConn == null) {
                result = ApiDefinitions.ApiResult.ErrorNotConnected;
            } else {
                try {
                    byte[] msg = xml.getBytes(StandardCharsets.UTF_8);
                    if (mConn.send(msg)) {
                        result = ApiDefinitions.ApiResult.OK;
                    } else {
                        result = ApiDefinitions.ApiResult.ErrorCommunicationsFailure;
                    }
                } catch (Exception ex) {
                    Logger.Error("Exception sending raw XML: " + ex.getMessage());
                    result = ApiDefinitions.ApiResult.ErrorLibraryFailure;
                }
            }
        }
        return result;
    }
}
