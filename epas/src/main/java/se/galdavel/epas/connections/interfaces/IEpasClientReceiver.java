/*
 * Receives inbound raw terminal frames and can cancel pending reply waits.
 */
package se.galdavel.epas.connections.interfaces;

public interface IEpasClientReceiver {
    void handleInboundEpas(byte[] msg);

    void cancelExpectedReplies();
}
