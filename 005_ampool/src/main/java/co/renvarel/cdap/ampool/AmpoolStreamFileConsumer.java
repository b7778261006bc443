/*
 * Keeps a stream consumer's per-row state in a remote table through the calling thread's
 * AmpoolClient, under the column named by the inherited stateColumnName. claimFifoEntry does a
 * read, compare and write under a class-wide lock. updateState writes one value to each given row,
 * with a separate remote call per row. The table name comes from the factory, which issues a
 * persist call for it before building the consumer.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data.file.FileReader;
import co.renvarel.cdap.data.file.ReadFilter;
import co.renvarel.cdap.data.stream.StreamEventOffset;
import co.renvarel.cdap.data.stream.StreamFileOffset;
import co.renvarel.cdap.data2.queue.ConsumerConfig;
import co.renvarel.cdap.data2.transaction.stream.AbstractStreamFileConsumer;
import co.renvarel.cdap.data2.transaction.stream.StreamConfig;
import co.renvarel.cdap.data2.transaction.stream.StreamConsumerState;
import co.renvarel.cdap.data2.transaction.stream.StreamConsumerStateStore;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmpoolStreamFileConsumer extends AbstractStreamFileConsumer {

  private static final Logger LOG = LoggerFactory.getLogger
      (AmpoolStreamFileConsumer.class);
  /**
   * Kept so that every remote call can fetch the calling thread's client through
   * AmpoolClient.getInstance.
   */
  private final CConfiguration cConf;
  private final String tableName;

  /**
   * tableName is the namespaced name computed by the factory; the other arguments go unchanged to
   * the base consumer.
   */
  protected AmpoolStreamFileConsumer(CConfiguration cConf, StreamConfig
      streamConfig, ConsumerConfig consumerConfig, FileReader<StreamEventOffset,
      Iterable<StreamFileOffset>> reader, StreamConsumerStateStore
      consumerStateStore, StreamConsumerState beginConsumerState, @Nullable
  ReadFilter extraFilter, String tableName) {
    super(cConf, streamConfig, consumerConfig, reader, consumerStateStore,
        beginConsumerState, extraFilter);
    this.cConf = cConf;
    this.tableName = tableName;
  }

  /**
   * Writes value only when the row's state is oldValue, or when the row has no state and oldValue
   * is null. The read and the write hold a lock that the consumers in this JVM share.
   */
  @Override
  protected boolean claimFifoEntry(byte[] row,
                                   byte[]
      value,
                                   @Nullable byte[]
                                       oldValue) throws IOException {

    try {
      // Without the lock, two consumers in one JVM could both read the same old state and both
      // write, each believing it won the claim.
      synchronized (AmpoolStreamFileConsumer.class) {
        // Only the state column is requested, and .get returns null when the row has no such
        // column.
        ByteBuffer state = AmpoolClient.getInstance(cConf).getPersisted(tableName, ByteBuffer.wrap(row),
            Arrays.asList(ByteBuffer.wrap(stateColumnName))).get(ByteBuffer.wrap(stateColumnName));
        // ByteBuffer.equals compares the remaining bytes, so oldValue [1] matches a state of [1]
        // even though the arrays are different objects. oldValue null with state [1], or oldValue
        // [1] with state [2], both return false and nothing is written.
        if (oldValue == null ? state != null : !ByteBuffer.wrap(oldValue).equals(state)) {
          return false;
        }
        AmpoolClient.getInstance(cConf).putStreamObject(tableName, ByteBuffer
            .wrap(row), ByteBuffer.wrap(stateColumnName), ByteBuffer.wrap
            (value));
        return true;
      }


    } catch (TException te) {
      // The stack trace is logged at info level, and the failure surfaces as an unchecked
      // exception that carries only the message.
      LOG.info(Arrays.toString(te.getStackTrace()));
      throw new RuntimeException("AmpoolStreamFileConsumer::claimFifoEntry " +
          "Exception " +
          te.getMessage());
    }

  }

  @Override
  protected void undoState(@SuppressWarnings("unused") Iterable<byte[]> rows,
                           @SuppressWarnings("unused") int size) throws
      IOException {

  }

  @Override
  protected StateScanner scanStates(@SuppressWarnings("unused") byte[]
                                        startRow, @SuppressWarnings("unused")
  byte[] endRow) throws IOException {
    return null;
  }

  @Override
  protected void updateState(Iterable<byte[]> rows,
                             @SuppressWarnings("unused") int size, byte[]
                                 value) throws IOException {
    // Rows are written one at a time; if a call fails midway, the earlier rows keep the new value
    // and the rest are left untouched.
    for (byte[] row : rows) {

      try {
        AmpoolClient.getInstance(cConf).putStreamObject(tableName, ByteBuffer
            .wrap(row), ByteBuffer.wrap(stateColumnName), ByteBuffer.wrap
            (value));
      } catch (TException te) {
        LOG.info(Arrays.toString(te.getStackTrace()));
        throw new RuntimeException("AmpoolStreamFileConsumer::updateState " +
            "Exception " +
            te.getMessage());
      }

    }
  }

}
