/*
 * Walks a fixed list of row keys and, on each next call, fetches that row's columns with a
 * getPersisted call that passes a null column list. It returns the row as a Result. The client and
 * table name are fixed at construction, and next returns null once the keys run out.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.table.Result;
import co.renvarel.cdap.api.dataset.table.Row;
import co.renvarel.cdap.api.dataset.table.Scanner;

import io.ampool.monarch.cdap.thrift.CdapMonarch;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.apache.thrift.TException;

public class AmpoolTableScanner implements Scanner {

  private final List<ByteBuffer> inputKeysList;

  private final String tableName;

  private final CdapMonarch.Client client;

  private final Iterator<ByteBuffer> itr;

  @Nullable
  @Override
  public Row next() {
    // Returning null is the Scanner signal for no more rows.
    if (!itr.hasNext()) {
      return null;
    }

    ByteBuffer key = itr.next();

    Map<ByteBuffer, ByteBuffer> result = null;
    try {
      result = client.getPersisted(tableName, key, null);
    } catch (TException te) {
      // Thrift failures become unchecked, with the TException kept as the cause.
      throw new RuntimeException("AmpoolTableScanner::next Exception " + te.getMessage(), te);
    }

    // Uses a content-ordered map because byte[] keys compare by identity.
    Map<byte[], byte[]> columns = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    for (
        Map.Entry<ByteBuffer, ByteBuffer> v
        : result.entrySet()) {
      if (v.getValue() != null) {
        // copy only the remaining bytes; the backing array may hold more data
        columns.put(readBytes(v.getKey()), readBytes(v.getValue()));
      }
    }

    // readBytes advances the key buffer's position, and it runs only after the key has been sent
    // to the server.
    return new Result(readBytes(key), columns);
  }

  private byte[] readBytes(ByteBuffer buf) {
    byte[] result = new byte[buf.remaining()];
    buf.get(result);
    return result;
  }

  @Override
  public void close() {
    throw new RuntimeException("AmpoolTableScanner Close not implemented");

  }

  public AmpoolTableScanner(List<ByteBuffer> inputKeysList,
                            String table, CdapMonarch.Client
                                client) {
    this.inputKeysList = inputKeysList;
    this.tableName = table;
    this.client = client;

    // The iterator is created once, so each key is handed out once, in list order.
    this.itr = this.inputKeysList.iterator();

  }
}
