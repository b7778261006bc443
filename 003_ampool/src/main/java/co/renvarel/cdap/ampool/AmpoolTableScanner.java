/*
 * Walks the row keys that a scan returned and fetches each row's columns from the Ampool server,
 * one call per key. The key list, table name and client are fixed at construction. Each next call
 * takes one key from the iterator and wraps the server's reply in a Result; it returns null once
 * the keys run out.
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

  @Override
  @Nullable
  public Row next() {
    //Get the Row Key.
    //Get the column Key and val
    if(!itr.hasNext())
      return null;
    ByteBuffer key = itr.next();

    Map<ByteBuffer, ByteBuffer> result = null;
    try {
      // A null column list asks for every column of the row. Thrift errors are rethrown unchecked
      // because next declares no checked exceptions.
      result = client.getPersisted(tableName, key, null);
    } catch(TException te){
      throw new RuntimeException("AmpoolTableScanner::next Exception " + te.getMessage(), te);
    }
    // Columns are ordered by Bytes.BYTES_COMPARATOR, and entries with null values are left out of
    // the Result.
    Map<byte[], byte[]> columns = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    for (Map.Entry<ByteBuffer, ByteBuffer> v : result.entrySet()) {
      if (v.getValue() != null) {
        columns.put(readBytes(v.getKey()), readBytes(v.getValue()));
      }
    }
   return new Result(readBytes(key), columns);
  }

  /**
   * Copies the bytes from position to limit and advances the position. For example, position 2 and
   * limit 5 yield a 3-byte array and leave nothing remaining.
   */
  private byte[] readBytes(ByteBuffer buf) {
    byte[] result = new byte[buf.remaining()];
    buf.get(result);
    return result;
  }

  /**
   * Nothing is released here; the client belongs to the calling thread's entry in AmpoolClient and
   * stays open.
   */
  @Override
  public void close() {

  }

  public AmpoolTableScanner(List<ByteBuffer> inputKeysList, String table, CdapMonarch.Client client){
    this.inputKeysList = inputKeysList;
    this.tableName = table;
    this.client = client;
    //Get its iterator
    this.itr = this.inputKeysList.iterator();
  }

}
