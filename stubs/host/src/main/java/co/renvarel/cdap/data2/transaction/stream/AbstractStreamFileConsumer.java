package co.renvarel.cdap.data2.transaction.stream;

import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.flow.flowlet.StreamEvent;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data.file.FileReader;
import co.renvarel.cdap.data.file.ReadFilter;
import co.renvarel.cdap.data.stream.StreamEventOffset;
import co.renvarel.cdap.data.stream.StreamFileOffset;
import co.renvarel.cdap.data2.queue.ConsumerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Stand-in for the host platform's stream file consumer. Each polled event has a state row (its
 * file's URI and offset) that the subclass claims; commitTx() marks the polled rows processed and
 * saves the read position, rollbackTx() hands them to undoState().
 */
public abstract class AbstractStreamFileConsumer implements StreamConsumer {
  protected final byte[] stateColumnName;
  private final ConsumerConfig consumerConfig;
  private final FileReader<StreamEventOffset, Iterable<StreamFileOffset>> reader;
  private final StreamConsumerStateStore consumerStateStore;
  private final List<byte[]> polledRows = new ArrayList<>();

  protected AbstractStreamFileConsumer(CConfiguration cConf, StreamConfig streamConfig, ConsumerConfig consumerConfig,
                                       FileReader<StreamEventOffset, Iterable<StreamFileOffset>> reader,
                                       StreamConsumerStateStore consumerStateStore,
                                       StreamConsumerState beginConsumerState, @Nullable ReadFilter extraFilter) {
    this.stateColumnName = Bytes.toBytes("state." + consumerConfig.getGroupId());
    this.consumerConfig = consumerConfig;
    this.reader = reader;
    this.consumerStateStore = consumerStateStore;
  }

  /**
   * Writes value as the row's state if the row's state is oldValue.
   *
   * @return true if this consumer now holds the row
   */
  protected abstract boolean claimFifoEntry(byte[] row, byte[] value, @Nullable byte[] oldValue) throws IOException;

  protected abstract void updateState(Iterable<byte[]> rows, int size, byte[] value) throws IOException;

  protected abstract void undoState(Iterable<byte[]> rows, int size) throws IOException;

  protected abstract StateScanner scanStates(byte[] startRow, byte[] endRow) throws IOException;

  @Override
  public List<StreamEvent> poll(int maxEvents) throws IOException {
    List<StreamEventOffset> read = new ArrayList<>();
    reader.read(read, maxEvents);
    List<StreamEvent> events = new ArrayList<>();
    byte[] claimed = Bytes.toBytes("claimed." + consumerConfig.getInstanceId());
    for (StreamEventOffset event : read) {
      StreamFileOffset offset = event.getFileOffset();
      byte[] row = Bytes.toBytes(offset.getEventLocation().toURI() + ":" + offset.getOffset());
      if (claimFifoEntry(row, claimed, null)) {
        polledRows.add(row);
        events.add(event);
      }
    }
    return events;
  }

  @Override
  public void commitTx() throws IOException {
    updateState(polledRows, polledRows.size(), Bytes.toBytes("processed"));
    consumerStateStore.save(new StreamConsumerState(consumerConfig.getGroupId(), consumerConfig.getInstanceId(),
                                                    reader.getPosition()));
    polledRows.clear();
  }

  @Override
  public void rollbackTx() throws IOException {
    undoState(polledRows, polledRows.size());
    polledRows.clear();
  }

  @Override
  public void close() throws IOException {
    reader.close();
  }

  /**
   * Walks the state rows of a range.
   */
  protected interface StateScanner {
  }
}
