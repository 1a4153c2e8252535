/*
 * Contract for a connection that reports its ConnectionInfo and can be closed.
 */
package app.connection;

import app.net.ConnectionInfo;

public interface Channel {

    ConnectionInfo getConnectionInfo();


    void close();

}
