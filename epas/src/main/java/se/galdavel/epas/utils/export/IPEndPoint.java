/*
 * Pairs an address string with a port, both set only by the constructor, and prints them as
 * address:port, where a null address shows as null.
 */
package se.galdavel.epas.utils.export;

public class IPEndPoint {

    private String mIpAddress = null;

    public String getIpAddress() {
        return mIpAddress;
    }

    public int getPort() {
        return mPort;
    }

    private int mPort = 0;

    public IPEndPoint(String ipAddress, int port) {
        mPort = port;
        mIpAddress = ipAddress;
    }

    @Override
    public String toString() {
        return mIpAddress + ":" + mPort;
    }
}
