package io.ampool.monarch.cdap.thrift;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Stand-in for the table store's Thrift service CdapMonarch, written from its callers. A call is
 * a Thrift message whose argument struct holds the arguments as fields 1..n (a null argument is
 * left out); the reply struct holds the result as field 0, and a failure comes back as a
 * TApplicationException. Tables, rows and columns are binary, a table name a string.
 */
public final class CdapMonarch {
  private CdapMonarch() {
  }

  /**
   * The calls of the service.
   */
  public interface Iface {
    void persist(String table, Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> rows) throws TException;

    void undo(String table, Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> rows) throws TException;

    Map<ByteBuffer, ByteBuffer> getPersisted(String table, ByteBuffer row, List<ByteBuffer> columns)
      throws TException;

    Map<ByteBuffer, ByteBuffer> getPersistedWithLimits(String table, ByteBuffer row, ByteBuffer startColumn,
                                                       ByteBuffer stopColumn, int limit) throws TException;

    List<ByteBuffer> scanPersisted(String table, ByteBuffer startRow, ByteBuffer stopRow) throws TException;

    void putStreamObject(String table, ByteBuffer row, ByteBuffer column, ByteBuffer value) throws TException;

    void createTable(String table) throws TException;

    void drop(String table) throws TException;

    void truncate(String table) throws TException;

    void upgrade(String table) throws TException;

    void close(String table) throws TException;
  }

  /**
   * Client side: each call writes a message to the protocol and reads the reply.
   */
  @SuppressWarnings("unchecked")
  public static class Client implements Iface {
    private final TProtocol protocol;
    private int seqid;

    public Client(TProtocol protocol) {
      this.protocol = protocol;
    }

    @Override
    public void persist(String table, Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> rows) throws TException {
      call("persist", table, rows);
    }

    @Override
    public void undo(String table, Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> rows) throws TException {
      call("undo", table, rows);
    }

    @Override
    public Map<ByteBuffer, ByteBuffer> getPersisted(String table, ByteBuffer row, List<ByteBuffer> columns)
      throws TException {
      return (Map<ByteBuffer, ByteBuffer>) call("getPersisted", table, row, columns);
    }

    @Override
    public Map<ByteBuffer, ByteBuffer> getPersistedWithLimits(String table, ByteBuffer row, ByteBuffer startColumn,
                                                              ByteBuffer stopColumn, int limit) throws TException {
      return (Map<ByteBuffer, ByteBuffer>) call("getPersistedWithLimits", table, row, startColumn, stopColumn, limit);
    }

    @Override
    public List<ByteBuffer> scanPersisted(String table, ByteBuffer startRow, ByteBuffer stopRow) throws TException {
      return (List<ByteBuffer>) call("scanPersisted", table, startRow, stopRow);
    }

    @Override
    public void putStreamObject(String table, ByteBuffer row, ByteBuffer column, ByteBuffer value)
      throws TException {
      call("putStreamObject", table, row, column, value);
    }

    @Override
    public void createTable(String table) throws TException {
      call("createTable", table);
    }

    @Override
    public void drop(String table) throws TException {
      call("drop", table);
    }

    @Override
    public void truncate(String table) throws TException {
      call("truncate", table);
    }

    @Override
    public void upgrade(String table) throws TException {
      call("upgrade", table);
    }

    @Override
    public void close(String table) throws TException {
      call("close", table);
    }

    private Object call(String method, Object... args) throws TException {
      protocol.writeMessageBegin(new TMessage(method, TMessageType.CALL, ++seqid));
      writeStruct(protocol, 1, args);
      protocol.writeMessageEnd();
      protocol.getTransport().flush();
      // The seqid and method name of the reply are never compared with those of the call in this
      // stub, unlike a Thrift-generated client, which throws a TApplicationException with
      // BAD_SEQUENCE_ID when the seqid differs.
      TMessage reply = protocol.readMessageBegin();
      if (reply.type == TMessageType.EXCEPTION) {
        TApplicationException failure = TApplicationException.readFrom(protocol);
        protocol.readMessageEnd();
        throw failure;
      }
      Map<Short, Object> result = readStruct(protocol);
      protocol.readMessageEnd();
      // A reply without field 0 gives null here, even for the calls that return a map or a list; a
      // Thrift-generated client instead throws a TApplicationException with MISSING_RESULT when a
      // non-void call comes back with no result set.
      return result.get((short) 0);
    }
  }

  /**
   * Service side: reads a call, runs it on the handler and writes the reply.
   */
  @SuppressWarnings("unchecked")
  public static class Processor implements TProcessor {
    private final Iface handler;

    public Processor(Iface handler) {
      this.handler = handler;
    }

    @Override
    public void process(TProtocol in, TProtocol out) throws TException {
      TMessage call = in.readMessageBegin();
      Map<Short, Object> args = readStruct(in);
      in.readMessageEnd();
      Object result;
      try {
        result = dispatch(call.name, args);
      } catch (Exception e) {
        out.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
        new TApplicationException(TApplicationException.INTERNAL_ERROR, e.toString()).write(out);
        out.writeMessageEnd();
        out.getTransport().flush();
        return;
      }
      out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
      writeStruct(out, 0, result);
      out.writeMessageEnd();
      out.getTransport().flush();
    }

    private Object dispatch(String method, Map<Short, Object> a) throws TException {
      String table = string(a.get((short) 1));
      switch (method) {
        case "persist":
          handler.persist(table, (Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>>) a.get((short) 2));
          return null;
        case "undo":
          handler.undo(table, (Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>>) a.get((short) 2));
          return null;
        case "getPersisted":
          return handler.getPersisted(table, (ByteBuffer) a.get((short) 2), (List<ByteBuffer>) a.get((short) 3));
        case "getPersistedWithLimits":
          return handler.getPersistedWithLimits(table, (ByteBuffer) a.get((short) 2), (ByteBuffer) a.get((short) 3),
                                                (ByteBuffer) a.get((short) 4), (Integer) a.get((short) 5));
        case "scanPersisted":
          return handler.scanPersisted(table, (ByteBuffer) a.get((short) 2), (ByteBuffer) a.get((short) 3));
        case "putStreamObject":
          handler.putStreamObject(table, (ByteBuffer) a.get((short) 2), (ByteBuffer) a.get((short) 3),
                                  (ByteBuffer) a.get((short) 4));
          return null;
        case "createTable":
          handler.createTable(table);
          return null;
        case "drop":
          handler.drop(table);
          return null;
        case "truncate":
          handler.truncate(table);
          return null;
        case "upgrade":
          handler.upgrade(table);
          return null;
        case "close":
          handler.close(table);
          return null;
        default:
          // In this stub, process catches this exception like any handler failure and replies
          // INTERNAL_ERROR with its text, so a client never sees UNKNOWN_METHOD; a
          // Thrift-generated processor replies UNKNOWN_METHOD for a name it does not know.
          throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Unknown method " + method);
      }
    }

    private static String string(Object value) {
      return value == null ? null : new String(((ByteBuffer) value).array(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Writes the non-null values as fields numbered from firstId.
   */
  private static void writeStruct(TProtocol protocol, int firstId, Object... values) throws TException {
    protocol.writeStructBegin(new TStruct("args"));
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null) {
        protocol.writeFieldBegin(new TField("f" + (firstId + i), typeOf(values[i]), (short) (firstId + i)));
        write(protocol, values[i]);
        protocol.writeFieldEnd();
      }
    }
    protocol.writeFieldStop();
    protocol.writeStructEnd();
  }

  private static Map<Short, Object> readStruct(TProtocol protocol) throws TException {
    Map<Short, Object> fields = new HashMap<>();
    protocol.readStructBegin();
    TField field;
    while ((field = protocol.readFieldBegin()).type != TType.STOP) {
      fields.put(field.id, read(protocol, field.type));
      protocol.readFieldEnd();
    }
    protocol.readStructEnd();
    return fields;
  }

  private static byte typeOf(Object value) {
    if (value instanceof Map) {
      return TType.MAP;
    }
    if (value instanceof List) {
      return TType.LIST;
    }
    return value instanceof Integer ? TType.I32 : TType.STRING;
  }

  private static void write(TProtocol protocol, Object value) throws TException {
    if (value instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) value;
      // In this stub, an empty map is sent with STRING as its value type, and a non-empty map
      // takes its value type from its first value; Thrift-generated code writes the declared
      // types, so an empty rows map there would carry MAP as its value type.
      byte valueType = map.isEmpty() ? TType.STRING : typeOf(map.values().iterator().next());
      protocol.writeMapBegin(new TMap(TType.STRING, valueType, map.size()));
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        write(protocol, entry.getKey());
        write(protocol, entry.getValue());
      }
      protocol.writeMapEnd();
    } else if (value instanceof List) {
      List<?> list = (List<?>) value;
      protocol.writeListBegin(new TList(TType.STRING, list.size()));
      for (Object element : list) {
        write(protocol, element);
      }
      protocol.writeListEnd();
    } else if (value instanceof Integer) {
      protocol.writeI32((Integer) value);
    } else if (value instanceof String) {
      protocol.writeString((String) value);
    } else {
      protocol.writeBinary((ByteBuffer) value);
    }
  }

  /**
   * Reads a value; binary comes back as a buffer of its own, whose array holds just its bytes.
   */
  private static Object read(TProtocol protocol, byte type) throws TException {
    switch (type) {
      case TType.STRING:
        ByteBuffer binary = protocol.readBinary();
        byte[] bytes = new byte[binary.remaining()];
        binary.get(bytes);
        return ByteBuffer.wrap(bytes);
      case TType.I32:
        return protocol.readI32();
      case TType.MAP:
        TMap tmap = protocol.readMapBegin();
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < tmap.size; i++) {
          Object key = read(protocol, tmap.keyType);
          map.put(key, read(protocol, tmap.valueType));
        }
        protocol.readMapEnd();
        return map;
      case TType.LIST:
        TList tlist = protocol.readListBegin();
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < tlist.size; i++) {
          list.add(read(protocol, tlist.elemType));
        }
        protocol.readListEnd();
        return list;
      default:
        TProtocolUtil.skip(protocol, type);
        return null;
    }
  }
}
