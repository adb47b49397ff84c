/*
 * Callback that receives loyalty requests arriving from the terminal.
 */
package se.galdavel.epas.connections.interfaces;

import se.galdavel.epas.utils.EpasMessage;

public interface IEpasClientMiscCallback {
    void handleLoyaltyRequest(EpasMessage msg);
}
