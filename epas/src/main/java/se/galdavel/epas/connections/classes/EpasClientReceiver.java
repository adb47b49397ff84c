/*
 * Receives raw inbound EPAS data, parses it as XML, and routes each message. A service response
 * whose id matches a waiting request is delivered to that waiter. Any other message is dispatched
 * by class and category to the event, receipt, display, loyalty or misc handlers. The
 * expected-replies list and its lock belong to the sender; this class only locks, reads, removes
 * from and clears that list, and wakes waiters after matching or cancelling.
 */
package se.galdavel.epas.connections.classes;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.Lock;

import se.galdavel.epas.connections.interfaces.IEpasClientMiscCallback;
import se.galdavel.epas.connections.interfaces.IEpasClientReceiver;
import se.galdavel.epas.connections.interfaces.IEpasClientSender;
import se.galdavel.epas.services.ApplicationSettings;
import se.galdavel.epas.utils.EpasDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.Utils;
import se.galdavel.epas.utils.export.Globals;

class EpasClientReceiver implements IEpasClientReceiver {

    /**
     * The thread locks
     */
    private Lock mExpectedRepliesLock = null;

    /**
     * The misc data / settings
     */
    private ApplicationSettings mSettings;


    /**
     * The transmission helper object
     */
    private IEpasClientSender mEpasClientSender = null;


    /**
     * Set until the first inbound EPAS message has been received.
     */
    private boolean mReceivedDataShouldReportLinkUp = true;

    /**
     * The app scheduler
     */
    private EpasClientHandler mAppScheduler = null;


    /**
     * The specialized message handlers (callback implementations)
     */
    private EpasClientEvents mEpasClientEvents = null;
    private EpasClientReceipts mEpasClientReceipts = null;
    private EpasClientDisplay mEpasClientDisplay = null;
    private IEpasClientMiscCallback mEpasClientMiscCallback;


    /**
     * Constructor
     */
    public EpasClientReceiver(IEpasClientSender epasClientSender, ApplicationSettings settings, EpasClientHandler epasClientHandlers) {

        mEpasClientSender = epasClientSender;
        // The receiver uses the sender's own lock, so the list is guarded by one lock on both
        // sides.
        mExpectedRepliesLock = mEpasClientSender.getExpectedRepliesLock();
        mSettings = settings;
        mAppScheduler = epasClientHandlers;
        mEpasClientEvents = new EpasClientEvents(epasClientHandlers);
        mEpasClientReceipts = new EpasClientReceipts(epasClientHandlers);
        mEpasClientDisplay = new EpasClientDisplay(epasClientHandlers, epasClientSender);
        mEpasClientMiscCallback = new EpasClientMisc(epasClientHandlers, epasClientSender);
        // The display and misc handlers created here are registered with the app handler so it can
        // reach them too.
        mAppScheduler.setCallbacks(mEpasClientDisplay, mEpasClientMiscCallback);
    }


    /**
     * Handle inbound EPAS commands
     */
    @Override
    public void handleInboundEpas(byte[] msg) {

        // The flag is cleared on the first message and never set again by this class.
        if (mReceivedDataShouldReportLinkUp) {
            mReceivedDataShouldReportLinkUp = false;
        }

        EpasMessage rxMsg = null;

        try {
            String xml = new String(msg, StandardCharsets.UTF_8);
            if (Globals.getInstance().mTxnEnv.LogXmlMessages) {
                Logger.LogXml("<<<< IN", xml);
            }
            // The raw handler gets the XML before parsing, so it sees messages even when parsing
            // later fails.
            if (mAppScheduler.getApp().IsRawMessageHandlerEnabled()) {
                mAppScheduler.wrapAction(Utils.ActionType.RAW_MESSAGE_HANDLER, xml);
            }
            rxMsg = EpasMessage.createFromXml(xml);
            // Only a message that no waiter claims goes on to general dispatch.
            if ((rxMsg != null) && (!expectedReplyHandled(rxMsg))) {
                handleEpasMessage(rxMsg);
            }

        } catch (Exception ex) {
            // Parse or dispatch failures are logged and swallowed, so one bad message does not
            // stop later ones.
            Logger.Error("Unable to parse received data as EPAS: " + ex.toString());
        }
    }


    /**
     * Cancels any expected replies by returning a null reference to them.
     */
    @Override
    public void cancelExpectedReplies() {

        // Each waiter is woken with a null reply, which it sees as cancellation. An entry with no
        // notification has no waiter to wake. The list is then cleared under the same lock.
        mExpectedRepliesLock.lock();
        for (EpasMessage msg : mEpasClientSender.getExpectedReplies()) {
            msg.mReply = null;
            if (msg.mReplyNotification != null) {
                msg.mReplyNotification.set();
            }
        }

        mEpasClientSender.clearExpectedReplies();
        mExpectedRepliesLock.unlock();
    }


    /**
     * Check if reply is expected.
     */
    private boolean expectedReplyHandled(EpasMessage msg) {

        boolean result = false;
        // Only service responses with a non-empty assigned service id can match a waiting request;
        // all other messages return false at once.
        if ((msg.mMsgClass == EpasDefinitions.MessageClass.SERVICE) && (msg.mMsgType == EpasDefinitions.MessageType.RESPONSE) && StringUtils.isNoneEmpty(msg.mAssignedServiceId)) {

            EpasMessage source = null;

            mExpectedRepliesLock.lock();
            List<EpasMessage> expectedReplies = mEpasClientSender.getExpectedReplies();

            // The search runs from the end of the list, so when two entries share an id the most
            // recently added one is matched.
            ListIterator<EpasMessage> listIterator = expectedReplies.listIterator(expectedReplies.size());
            int indexOfFoundReply = -1;
            while (listIterator.hasPrevious()) {

                EpasMessage expectedReply = listIterator.previous();
                if ((expectedReply != null) && (expectedReply.mAssignedServiceId != null) && (expectedReply.mAssignedServiceId.equals(msg.mAssignedServiceId))) {
                    source = expectedReply;
                    // After previous(), nextIndex() is the index of the element just returned. In
                    // a three-entry list, a match at position 1 gives 1.
                    indexOfFoundReply = listIterator.nextIndex();
                    break;
                }
            }

            if (indexOfFoundReply != -1) {
                // The entry is removed under the lock even if it has no notification, so an
                // unclaimed reply still cannot match that entry again.
                mEpasClientSender.removeExpectedReply(indexOfFoundReply);
            }

            mExpectedRepliesLock.unlock();

            // The waiter is woken after the lock is released. A matched entry without a
            // notification gives false, and the message is then dispatched normally.
            if ((source != null) && (source.mReplyNotification != null)) {

                source.mReply = msg;
                source.mReplyNotification.set();
                result = true;
            }
        }
        return result;
    }


    /**
     * Main handler for an EPAS message from the EPAS server.
     */
    public void handleEpasMessage(EpasMessage msg) {

        // Any message class not listed here is dropped without a log.
        switch (msg.mMsgClass) {
            case EVENT:
                mEpasClientEvents.handleEpasEventMsg(msg);
                break;

            case DEVICE:
                handleEpasDeviceMsg(msg);
                break;

            case SERVICE:
                handleEpasServiceMsg(msg);
                break;
        }
    }

    /**
     * Handler for an EPAS device message from the EPAS server
     */
    private void handleEpasDeviceMsg(EpasMessage msg) {

        // Only print requests are handled for device messages; other categories are logged as
        // errors.
        switch (msg.mMsgCat) {
            case PRINT:
                mEpasClientReceipts.handlePrintRequest(msg);
                break;

            default:
                Logger.Error("Found an unhandled message category for EPAS device message." + msg.mMsgCat.toString());
        }
    }


    /**
     * Handles an EPAS message from the EPAS server with type SERVICE.
     */
    private void handleEpasServiceMsg(EpasMessage msg) {

        switch (msg.mMsgCat) {
            case DISPLAY:
                mEpasClientDisplay.handleDisplayMessage(msg);
                break;

            // Loyalty requests go to the scheduler as a whole message rather than to a dedicated
            // handler in this class.
            case LOYALTY: {
                mAppScheduler.wrapAction(Utils.ActionType.HANDLE_LOYALTY_REQUEST, msg);
                break;
            }

            default:
                // Unknown service categories are logged as status, not error, unlike the device
                // case.
                Logger.Status("Unhandled message category found." + " category: " + msg.mMsgCat);
                break;
        }
    }
}
