/*
 * Builds AmpoolStreamFileConsumer instances for the stream framework. create turns the TableId
 * into a namespaced table name and sends a persist call for that name with a null row map. Only
 * then does it construct the consumer with that name. A TException from the remote call aborts
 * creation with an unchecked exception. getFileOffsets and dropAll are overridden only to forward
 * to the base factory.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data.file.FileReader;
import co.renvarel.cdap.data.file.ReadFilter;
import co.renvarel.cdap.data.stream.StreamEventOffset;
import co.renvarel.cdap.data.stream.StreamFileOffset;
import co.renvarel.cdap.data2.dataset2.lib.table.inmemory.PrefixedNamespaces;
import co.renvarel.cdap.data2.queue.ConsumerConfig;
import co.renvarel.cdap.data2.transaction.stream.AbstractStreamFileConsumerFactory;
import co.renvarel.cdap.data2.transaction.stream.StreamAdmin;
import co.renvarel.cdap.data2.transaction.stream.StreamConfig;
import co.renvarel.cdap.data2.transaction.stream.StreamConsumer;
import co.renvarel.cdap.data2.transaction.stream.StreamConsumerState;
import co.renvarel.cdap.data2.transaction.stream.StreamConsumerStateStore;
import co.renvarel.cdap.data2.transaction.stream.StreamConsumerStateStoreFactory;
import co.renvarel.cdap.data2.util.TableId;
import co.renvarel.cdap.proto.Id;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.thrift.TException;
import org.apache.twill.filesystem.Location;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmpoolStreamFileConsumerFactory
    extends AbstractStreamFileConsumerFactory {
  private static final Logger LOG =
      LoggerFactory.getLogger
          (AmpoolStreamFileConsumerFactory.class);
  /**
   * Needed both to namespace table names and to reach the calling thread's AmpoolClient.
   */
  private final CConfiguration cConf;

  protected AmpoolStreamFileConsumerFactory(CConfiguration cConf,
                                            StreamAdmin streamAdmin,
                                            StreamConsumerStateStoreFactory
                                                stateStoreFactory) {
    super(cConf, streamAdmin, stateStoreFactory);
    this.cConf = cConf;

  }

  @Override
  protected StreamConsumer create(TableId tableId,
                                  StreamConfig streamConfig,
                                  ConsumerConfig consumerConfig,
                                  StreamConsumerStateStore
                                      stateStore,
                                  StreamConsumerState beginConsumerState,
                                  FileReader<StreamEventOffset,
                                  Iterable<StreamFileOffset>> reader,
                                  @Nullable
                                  ReadFilter extraFilter) throws IOException {


    // Uses the same PrefixedNamespaces helper as AmpoolTable and AmpoolTableAdmin, applied to the
    // TableId's namespace id and table name.
    String tableName = PrefixedNamespaces.namespace(cConf,
        tableId
            .getNamespace()
            .getId(), tableId
            .getTableName());
    try {
      // The persist call comes before construction, so no consumer is built when this remote call
      // fails.
      AmpoolClient.getInstance(cConf).persist(tableName, null);


    } catch (TException te) {
      LOG.info(Arrays.toString(te.getStackTrace()));
      // Only the message is kept in the thrown exception; the trace goes to the log at info level
      // just above.
      throw new RuntimeException("AmpoolStreamFileConsumerFactory::create " +
          "Exception " +
          te.getMessage());
    }

    return new AmpoolStreamFileConsumer(cConf, streamConfig, consumerConfig,
        reader, stateStore,
        beginConsumerState, extraFilter, tableName);

  }

  @Override
  protected void dropTable(@SuppressWarnings("unused") TableId tableId)
      throws IOException {
    throw new RuntimeException("AmpoolStreamFileConsumerFactory::dropTable");

  }

  @Override
  protected void getFileOffsets(Location partitionLocation, Collection<?
      super
          StreamFileOffset>
                                    fileOffsets, int generation) throws
      IOException {
    // Pure delegation, so offsets come from the base implementation unchanged.
    super.getFileOffsets(partitionLocation, fileOffsets, generation);
  }

  @Override
  public void dropAll(Id.Stream streamId, String namespace, Iterable<Long>
      groupIds) throws
      IOException {
    // Pure delegation to the base factory's cleanup.
    super.dropAll(streamId, namespace, groupIds);
  }


}
