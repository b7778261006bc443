/*
 * Hands out one Thrift CdapMonarch client per calling thread, connecting lazily from the
 * "ampool.server.address.port" setting on that thread's first call. The client is cached in a
 * static map keyed by thread id. Later calls from the same thread reuse the open connection, while
 * other threads build their own.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.common.conf.CConfiguration;

import io.ampool.monarch.cdap.thrift.CdapMonarch;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class AmpoolClient {

  /**
   * Keyed by Thread.getId(); this class only adds entries and never removes them, so a thread's
   * client stays in the map once put.
   */
  private static ConcurrentHashMap<Long, CdapMonarch.Client> threadIdToClientMap =
      new
          ConcurrentHashMap<>();


  /**
   * Reads "ampool.server.address.port" as comma-separated host:port pairs, e.g. "h1:9090,h2:9091",
   * connects to the first pair whose server accepts, and caches that client for the calling thread.
   */
  public static CdapMonarch.Client getInstance(CConfiguration cConf) {

    CdapMonarch.Client client = threadIdToClientMap.get(Thread.currentThread
        ().getId());
    if (client == null) {

      // A missing setting skips the loop and ends in the "No Server reachable" exception with
      // "null" in its message; an empty string splits to [""], which fails the length check below.
      String serverAddressAndPort = cConf.get("ampool.server.address.port");
      if (serverAddressAndPort != null) {
        String[] serverPortPair = serverAddressAndPort.split(",");

        for (String eachServerPortPair : serverPortPair) {
          if (eachServerPortPair == null) {
            throw new RuntimeException("Invalid Server Port Configuration");
          }
          String[] serverAndPort = eachServerPortPair.split(":");
          if (serverAndPort[0] == null) {
            throw new RuntimeException("Invalid Server Port Configuration");
          }
          // "h1" alone splits to one element, so the length test rejects it; a non-numeric port
          // such as "h1:x" makes parseInt throw NumberFormatException out of this method.
          if (serverAndPort.length < 2 || serverAndPort[1] == null) {
            throw new RuntimeException("Invalid Server Port Configuration");
          }

          try {
            TTransport transport = new TSocket(serverAndPort[0], Integer
                .parseInt(
                    serverAndPort[1]));
            // Uses framed transport with Integer.MAX_VALUE as the largest frame and the compact
            // protocol on top, so the server side has to speak the same framing and protocol.
            TProtocol protocol = new TCompactProtocol(new TFramedTransport
                (transport, Integer.MAX_VALUE));
            client = new CdapMonarch.Client(protocol);
            // The transport is opened after the client is built, so a refused connection leaves
            // client set until the catch below clears it.
            transport.open();
            break;
          } catch (TTransportException e) {
            // Resetting to null lets the loop try the next pair, and makes the final check throw
            // when no pair connects.
            client = null;
            e.printStackTrace();
          } catch (TException e) {
            e.printStackTrace();
          }

        }

      }
      if (client == null) {
        throw new RuntimeException("No Server reachable at ampool.server.address.port " + serverAddressAndPort);
      }
      threadIdToClientMap.put(Thread.currentThread().getId(), client);
    }
    return client;
  }


}
