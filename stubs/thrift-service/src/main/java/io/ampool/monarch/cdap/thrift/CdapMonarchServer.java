package io.ampool.monarch.cdap.thrift;

import com.google.common.primitives.UnsignedBytes;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Stand-in for the table store's service: serves CdapMonarch from an in-memory table store on
 * 127.0.0.1, compact protocol over framed transport, or binary protocol unframed.
 * Usage: CdapMonarchServer PORT [binary]
 */
public final class CdapMonarchServer {
  private final TServer server;
  private final int port;

  private CdapMonarchServer(TServer server, int port) {
    this.server = server;
    this.port = port;
  }

  public static void main(String[] args) throws Exception {
    boolean binary = args.length > 1 && args[1].equals("binary");
    CdapMonarchServer server = start(Integer.parseInt(args[0]), binary);
    System.out.println("CdapMonarch service ready on 127.0.0.1:" + server.getPort()
                         + (binary ? " (binary protocol)" : " (compact protocol, framed)"));
    Thread.currentThread().join();
  }

  /**
   * Starts serving an empty store in a background thread; port 0 takes a free port.
   */
  public static CdapMonarchServer start(int port, boolean binary) throws TTransportException {
    TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", port));
    TThreadPoolServer.Args args = new TThreadPoolServer.Args(socket).processor(new CdapMonarch.Processor(new Store()));
    if (binary) {
      args.protocolFactory(new TBinaryProtocol.Factory());
    } else {
      args.protocolFactory(new TCompactProtocol.Factory()).transportFactory(new TFramedTransport.Factory());
    }
    final TServer server = new TThreadPoolServer(args);
    Thread serving = new Thread() {
      @Override
      public void run() {
        server.serve();
      }
    };
    serving.setDaemon(true);
    serving.start();
    return new CdapMonarchServer(server, socket.getServerSocket().getLocalPort());
  }

  public int getPort() {
    return port;
  }

  public void stop() {
    server.stop();
  }

  /**
   * The table store: table name to row to column to value, rows and columns in unsigned byte
   * order. A missing table reads as empty; writing creates it.
   */
  static final class Store implements CdapMonarch.Iface {
    private static final Comparator<byte[]> ORDER = UnsignedBytes.lexicographicalComparator();
    private final Map<String, NavigableMap<byte[], NavigableMap<byte[], byte[]>>> tables = new HashMap<>();

    private NavigableMap<byte[], NavigableMap<byte[], byte[]>> table(String name) {
      NavigableMap<byte[], NavigableMap<byte[], byte[]>> table = tables.get(name);
      if (table == null) {
        table = new TreeMap<>(ORDER);
        tables.put(name, table);
      }
      return table;
    }

    private NavigableMap<byte[], byte[]> storedRow(String table, ByteBuffer row) {
      NavigableMap<byte[], NavigableMap<byte[], byte[]>> rows = tables.get(table);
      NavigableMap<byte[], byte[]> columns = rows == null ? null : rows.get(bytes(row));
      return columns == null ? new TreeMap<byte[], byte[]>(ORDER) : columns;
    }

    private void set(String table, ByteBuffer row, ByteBuffer column, ByteBuffer value) {
      NavigableMap<byte[], NavigableMap<byte[], byte[]>> rows = table(table);
      NavigableMap<byte[], byte[]> columns = rows.get(bytes(row));
      if (columns == null) {
        columns = new TreeMap<>(ORDER);
        rows.put(bytes(row), columns);
      }
      columns.put(bytes(column), bytes(value));
    }

    /**
     * Null rows create the table; otherwise the given columns are set and other columns kept.
     */
    @Override
    public synchronized void persist(String table, Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> rows) {
      table(table);
      if (rows != null) {
        for (Map.Entry<ByteBuffer, Map<ByteBuffer, ByteBuffer>> row : rows.entrySet()) {
          for (Map.Entry<ByteBuffer, ByteBuffer> column : row.getValue().entrySet()) {
            set(table, row.getKey(), column.getKey(), column.getValue());
          }
        }
      }
    }

    /**
     * Removes the given columns; a row left without columns is gone.
     */
    @Override
    public synchronized void undo(String table, Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> rows) {
      for (Map.Entry<ByteBuffer, Map<ByteBuffer, ByteBuffer>> row : rows.entrySet()) {
        NavigableMap<byte[], byte[]> columns = storedRow(table, row.getKey());
        for (ByteBuffer column : row.getValue().keySet()) {
          columns.remove(bytes(column));
        }
        if (columns.isEmpty()) {
          table(table).remove(bytes(row.getKey()));
        }
      }
    }

    /**
     * The stored columns of the row among the given ones, all of them when columns is null.
     */
    @Override
    public synchronized Map<ByteBuffer, ByteBuffer> getPersisted(String table, ByteBuffer row,
                                                                 List<ByteBuffer> columns) {
      NavigableMap<byte[], byte[]> stored = storedRow(table, row);
      Map<ByteBuffer, ByteBuffer> result = new LinkedHashMap<>();
      if (columns == null) {
        for (Map.Entry<byte[], byte[]> column : stored.entrySet()) {
          result.put(ByteBuffer.wrap(column.getKey()), ByteBuffer.wrap(column.getValue()));
        }
      } else {
        for (ByteBuffer column : columns) {
          byte[] value = stored.get(bytes(column));
          if (value != null) {
            result.put(column, ByteBuffer.wrap(value));
          }
        }
      }
      return result;
    }

    /**
     * Stored columns from startColumn to stopColumn, both inclusive, a null bound open, lowest first,
     * at most limit.
     */
    @Override
    public synchronized Map<ByteBuffer, ByteBuffer> getPersistedWithLimits(String table, ByteBuffer row,
                                                                           ByteBuffer startColumn,
                                                                           ByteBuffer stopColumn, int limit) {
      Map<ByteBuffer, ByteBuffer> result = new LinkedHashMap<>();
      NavigableMap<byte[], byte[]> stored = storedRow(table, row);
      if (stored.isEmpty()) {
        return result;
      }
      if (startColumn != null) {
        stored = stored.tailMap(bytes(startColumn), true);
      }
      if (stopColumn != null) {
        stored = stored.headMap(bytes(stopColumn), true);
      }
      for (Map.Entry<byte[], byte[]> column : stored.entrySet()) {
        if (result.size() >= limit) {
          break;
        }
        result.put(ByteBuffer.wrap(column.getKey()), ByteBuffer.wrap(column.getValue()));
      }
      return result;
    }

    /**
     * Row keys from startRow (inclusive) to stopRow (exclusive), a null bound open.
     */
    @Override
    public synchronized List<ByteBuffer> scanPersisted(String table, ByteBuffer startRow, ByteBuffer stopRow) {
      NavigableMap<byte[], NavigableMap<byte[], byte[]>> rows = tables.get(table);
      if (rows == null) {
        return Collections.emptyList();
      }
      if (startRow != null) {
        rows = rows.tailMap(bytes(startRow), true);
      }
      if (stopRow != null) {
        rows = rows.headMap(bytes(stopRow), false);
      }
      List<ByteBuffer> keys = new ArrayList<>();
      for (byte[] key : rows.keySet()) {
        keys.add(ByteBuffer.wrap(key));
      }
      return keys;
    }

    @Override
    public synchronized void putStreamObject(String table, ByteBuffer row, ByteBuffer column, ByteBuffer value) {
      set(table, row, column, value);
    }

    @Override
    public synchronized void createTable(String table) {
      table(table);
    }

    @Override
    public synchronized void drop(String table) {
      tables.remove(table);
    }

    @Override
    public synchronized void truncate(String table) {
      table(table).clear();
    }

    @Override
    public void upgrade(String table) {
    }

    @Override
    public void close(String table) {
    }

    private static byte[] bytes(ByteBuffer buffer) {
      byte[] bytes = new byte[buffer.remaining()];
      buffer.duplicate().get(bytes);
      return bytes;
    }
  }
}
