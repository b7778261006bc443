/*
 * Runs dataset lifecycle operations against a remote table: create, drop, truncate, upgrade and
 * close each send the namespaced table name to the matching AmpoolClient call. A TException is
 * logged with its stack trace at info level. It is then rethrown as an IOException holding only
 * its message. The name is computed once, in the constructor, from the namespace id and the spec's
 * name.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.dataset.DatasetAdmin;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.inmemory.PrefixedNamespaces;

import java.io.IOException;
import java.util.Arrays;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin for Ampool tables.
 * Operations act on the namespaced table name of the dataset.
 */
public class AmpoolTableAdmin implements DatasetAdmin {

  private static final Logger LOG =
      LoggerFactory.getLogger(AmpoolTableAdmin.class);


  private final CConfiguration cConf;
  private final DatasetSpecification spec;
  private final DatasetContext datasetContext;
  /**
   * Namespaced with the same helper as AmpoolTable, so admin calls and data calls use the same
   * name string for a given context and spec.
   */
  private final String name;


  public AmpoolTableAdmin(DatasetContext datasetContext,
                          CConfiguration cConf,
                          DatasetSpecification spec) {
    this.cConf = cConf;
    this.spec = spec;
    this.datasetContext = datasetContext;
    this.name = PrefixedNamespaces.namespace(cConf, datasetContext
        .getNamespaceId(), spec.getName());
  }

  @Override
  public boolean exists() throws IOException {
    throw new IOException("AmpoolTableAdmin::exists");
  }

  @Override
  public void create() throws IOException {
    LOG.info("AmpoolTableAdmin creating table " + name);
    try {
      // A connection failure inside AmpoolClient.getInstance surfaces as a RuntimeException, not
      // as the IOException thrown below.
      AmpoolClient.getInstance(cConf).createTable(name);
    } catch (TException te) {
      LOG.info("AmpoolTableAdmin::create Exception ");
      LOG.info(Arrays.toString(te.getStackTrace()));
      // Only the message survives and no cause is attached, so the trace exists only in the log
      // line above.
      throw new IOException(te.getMessage());
    }
  }


  @Override
  public void drop() throws IOException {
    LOG.info("AmpoolTableAdmin drop table " + name);
    try {
      AmpoolClient.getInstance(cConf).drop(name);
    } catch (TException te) {
      LOG.info("AmpoolTableAdmin::create Exception ");
      LOG.info(Arrays.toString(te.getStackTrace()));
      throw new IOException(te.getMessage());
    }
  }

  @Override
  public void truncate() throws IOException {
    LOG.info("AmpoolTableAdmin truncate table " + name);
    try {
      AmpoolClient.getInstance(cConf).truncate(name);
    } catch (TException te) {
      LOG.info("AmpoolTableAdmin::truncate Exception ");
      LOG.info(Arrays.toString(te.getStackTrace()));
      throw new IOException(te.getMessage());
    }
  }

  @Override
  public void upgrade() throws IOException {
    LOG.info("AmpoolTableAdmin upgrade table " + name);
    try {
      AmpoolClient.getInstance(cConf).upgrade(name);
    } catch (TException te) {
      LOG.info("AmpoolTableAdmin::upgrade Exception ");
      LOG.info(Arrays.toString(te.getStackTrace()));
      throw new IOException(te.getMessage());
    }
  }

  @Override
  public void close() throws IOException {
    LOG.info("AmpoolTableAdmin close table " + name);
    try {
      // Sends the table name to the remote close call; the thread's cached connection itself stays
      // in AmpoolClient's map.
      AmpoolClient.getInstance(cConf).close(name);
    } catch (TException te) {
      LOG.info("AmpoolTableAdmin::close Exception ");
      LOG.info(Arrays.toString(te.getStackTrace()));
      throw new IOException(te.getMessage());
    }
  }

  /**
   * Matches "true" ignoring case, so "TRUE" gives true; a missing property yields null, and
   * "true".equalsIgnoreCase(null) is false.
   */
  public static boolean supportsReadlessIncrements(DatasetSpecification spec) {
    return "true".equalsIgnoreCase(spec.getProperty("dataset.table.readless.increment"));
  }


}
