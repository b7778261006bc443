package com.ampool.cdap.server;

import com.ampool.cdap.functions.AmpoolTableCreationFunction;
import com.ampool.cdap.functions.AmpoolTableMultiColumnGetFunction;
import com.ampool.cdap.functions.AmpoolTableScanFunction;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.execute.FunctionService;
import com.gemstone.gemfire.cache.server.CacheServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Stand-in for the table store's server: a Geode cache server on 127.0.0.1 and the given port
 * (no multicast, no locator) with the table functions registered. It prints one ready line and
 * runs until stopped.
 */
public final class AmpoolServer {
  private static final String READY = "Geode region server ready on 127.0.0.1:";

  private AmpoolServer() {
  }

  public static void main(String[] args) throws Exception {
    Cache cache = new CacheFactory()
      .set("mcast-port", "0")
      .set("locators", "")
      .set("bind-address", "127.0.0.1")
      .set("log-level", "warning")
      .create();
    FunctionService.registerFunction(new AmpoolTableCreationFunction());
    FunctionService.registerFunction(new AmpoolTableMultiColumnGetFunction());
    FunctionService.registerFunction(new AmpoolTableScanFunction());
    CacheServer server = cache.addCacheServer();
    server.setBindAddress("127.0.0.1");
    server.setPort(Integer.parseInt(args[0]));
    server.start();
    System.out.println(READY + server.getPort());
    Thread.currentThread().join();
  }

  /**
   * Starts the server in a child JVM on a free port, waits for its ready line and points this
   * JVM's setting ampool.server.address.port at it. Destroying the process stops the server.
   */
  public static Process startChild() throws IOException {
    int port;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      port = socket.getLocalPort();
    }
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    final Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                                               AmpoolServer.class.getName(), String.valueOf(port))
      .redirectErrorStream(true).start();
    final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line;
    while ((line = output.readLine()) != null && !line.startsWith(READY)) {
      System.out.println(line);
    }
    if (line == null) {
      throw new IOException("Geode region server did not start");
    }
    Thread drain = new Thread() {
      @Override
      public void run() {
        try {
          while (output.readLine() != null) {
            continue;
          }
        } catch (IOException ignored) {
          return;
        }
      }
    };
    drain.setDaemon(true);
    drain.start();
    System.setProperty("ampool.server.address.port", "127.0.0.1:" + port);
    return process;
  }
}
