package se.galdavel.epas.connections.interfaces;

public interface IConnection {
    boolean isConnect();

    boolean connect();

    void disconnect();

    boolean send(byte[] buffer);
}
