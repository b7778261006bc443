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

/**
 * Class for getting cdapmonarch client. Every thread gets its own instance of cdapmonarch client.
 */

public class AmpoolClient{

  /**
   * Keyed by Thread.getId(), so a client is only handed out to the thread that created it.
   */
  private static ConcurrentHashMap<Long, CdapMonarch.Client> threadIdToClientMap = new ConcurrentHashMap<>();


  /**
   * Returns the same instance of client for a given thread, creating it on first use.
   */
  public static CdapMonarch.Client getInstance(CConfiguration cConf){
    CdapMonarch.Client client = threadIdToClientMap.get(Thread.currentThread().getId());
    //If Client is not created for this thread.
    if(client == null){
      //This string should contain all the servers. This is listed as comma separated pairs.
      //Each pair is <server_name>:<server_port>
      String serverAddressAndPort = cConf.get("ampool.server.address.port");
      if(serverAddressAndPort != null) {
        // Expected form is "hostA:9090,hostB:9091": two pairs, each split on ':' into host and
        // port. The first pair whose server accepts the connection is used.
        String[] serverPortPair = serverAddressAndPort.split(",");
        for (String eachServerPortPair : serverPortPair) {
          if (eachServerPortPair == null) {
            throw new RuntimeException("Invalid Server Port Configuration");
          }
          String[] serverAndPort = eachServerPortPair.split(":");
          if (serverAndPort[0] == null) {
            throw new RuntimeException("Invalid Server Port Configuration");
          }
          if (serverAndPort.length < 2 || serverAndPort[1] == null) {
            throw new RuntimeException("Invalid Server Port Configuration");
          }
          try {
            // Each thread opens its own transport. A non-numeric port throws
            // NumberFormatException, which is not caught here.
            TTransport transport = new TSocket(serverAndPort[0], Integer.parseInt(serverAndPort[1]));
            // Framed transport with the compact protocol; the server has to use the same framing
            // and protocol.
            TProtocol protocol = new TCompactProtocol(new TFramedTransport(transport));
            client = new CdapMonarch.Client(protocol);
            transport.open();
            break;
          } catch (TTransportException e) {
            // Transport failures are printed, and the loop carries on with the next pair.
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
