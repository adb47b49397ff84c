/*
 * Link to the terminal: open it, check it, close it and send raw bytes over it.
 */
package se.galdavel.epas.connections.interfaces;

public interface IConnection {
    boolean isConnected();

    boolean connect();

    void disconnect();

    boolean send(byte[] buffer);
}
