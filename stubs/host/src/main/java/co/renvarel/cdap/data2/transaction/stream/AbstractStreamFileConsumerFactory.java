package co.renvarel.cdap.data2.transaction.stream;

import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data.file.FileReader;
import co.renvarel.cdap.data.file.ReadFilter;
import co.renvarel.cdap.data.stream.StreamEventOffset;
import co.renvarel.cdap.data.stream.StreamFileOffset;
import co.renvarel.cdap.data.stream.StreamFileReader;
import co.renvarel.cdap.data2.queue.ConsumerConfig;
import co.renvarel.cdap.data2.util.TableId;
import co.renvarel.cdap.proto.Id;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.apache.twill.filesystem.Location;

/**
 * Stand-in for the host platform's stream consumer factory: finds a stream's files, resumes from
 * the saved consumer state and has the subclass build the consumer.
 */
public abstract class AbstractStreamFileConsumerFactory {
  private final StreamAdmin streamAdmin;
  private final StreamConsumerStateStoreFactory stateStoreFactory;

  protected AbstractStreamFileConsumerFactory(CConfiguration cConf, StreamAdmin streamAdmin,
                                              StreamConsumerStateStoreFactory stateStoreFactory) {
    this.streamAdmin = streamAdmin;
    this.stateStoreFactory = stateStoreFactory;
  }

  protected abstract StreamConsumer create(TableId tableId, StreamConfig streamConfig, ConsumerConfig consumerConfig,
                                           StreamConsumerStateStore stateStore, StreamConsumerState beginConsumerState,
                                           FileReader<StreamEventOffset, Iterable<StreamFileOffset>> reader,
                                           @Nullable ReadFilter extraFilter) throws IOException;

  protected abstract void dropTable(TableId tableId) throws IOException;

  /**
   * Creates a consumer of the stream whose state table is named after the stream and the given
   * namespace.
   */
  public StreamConsumer create(Id.Stream streamId, String namespace, ConsumerConfig consumerConfig)
    throws IOException {
    StreamConfig streamConfig = streamAdmin.getConfig(streamId);
    List<StreamFileOffset> offsets = new ArrayList<>();
    // Only .dat files directly under the stream location are found here, whereas the host factory
    // walks the stream's time partitions and generations.
    getFileOffsets(streamConfig.getLocation(), offsets, 0);
    StreamConsumerStateStore stateStore = stateStoreFactory.create(streamConfig);
    StreamConsumerState saved = stateStore.get(consumerConfig.getGroupId(), consumerConfig.getInstanceId());
    if (saved != null) {
      for (StreamFileOffset done : saved.getState()) {
        for (int i = 0; i < offsets.size(); i++) {
          if (offsets.get(i).getEventLocation().toURI().equals(done.getEventLocation().toURI())) {
            offsets.set(i, done);
          }
        }
      }
    }
    StreamConsumerState begin = new StreamConsumerState(consumerConfig.getGroupId(),
                                                        consumerConfig.getInstanceId(), offsets);
    TableId tableId = TableId.from(streamId.getNamespace().getId(), "stream." + streamId.getId() + "." + namespace);
    return create(tableId, streamConfig, consumerConfig, stateStore, begin, new StreamFileReader(offsets), null);
  }

  /**
   * Adds the start of every event file (name ending in .dat) in the partition, in name order.
   */
  protected void getFileOffsets(Location partitionLocation, Collection<? super StreamFileOffset> fileOffsets,
                                int generation) throws IOException {
    // The generation argument is ignored by this stub, whereas the host factory carries it into
    // the offsets it creates.
    if (!partitionLocation.exists()) {
      return;
    }
    TreeMap<String, Location> files = new TreeMap<>();
    for (Location location : partitionLocation.list()) {
      if (location.getName().endsWith(".dat")) {
        files.put(location.getName(), location);
      }
    }
    for (Location file : files.values()) {
      fileOffsets.add(new StreamFileOffset(file, 0));
    }
  }

  /**
   * Forgets the saved states of the given consumer groups.
   */
  public void dropAll(Id.Stream streamId, String namespace, Iterable<Long> groupIds) throws IOException {
    StreamConsumerStateStore stateStore = stateStoreFactory.create(streamAdmin.getConfig(streamId));
    for (Long groupId : groupIds) {
      stateStore.removeGroup(groupId);
    }
  }
}
