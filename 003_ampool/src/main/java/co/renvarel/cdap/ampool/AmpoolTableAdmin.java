/*
 * Manages the Ampool table behind a CDAP dataset. Only create reaches the server, through the
 * per-thread client from AmpoolClient; exists, drop, truncate, upgrade and close each throw
 * IOException naming the operation.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.dataset.DatasetAdmin;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.inmemory.PrefixedNamespaces;

import java.io.IOException;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An admin interface to manage the ampool table from CDAP.
 */
public class AmpoolTableAdmin implements DatasetAdmin{

  private static final Logger LOG = LoggerFactory.getLogger(AmpoolTableAdmin.class);
  private final CConfiguration cConf;
  private final DatasetSpecification spec;
  private final DatasetContext datasetContext;
  private final String name;

  public AmpoolTableAdmin(DatasetContext datasetContext, CConfiguration cConf,
                     DatasetSpecification spec) {
    this.cConf = cConf;
    this.spec = spec;
    this.datasetContext = datasetContext;
    // Built with the same namespacing call as AmpoolTable's table name, so admin and data
    // operations address the same server-side table.
    name = PrefixedNamespaces.namespace(cConf, datasetContext.getNamespaceId(), spec.getName());
  }


  @Override
  public boolean exists() throws IOException {
    throw new IOException("AmpoolTableAdmin::exists");
  }

  @Override
  public void create() throws IOException {

      try {
          // The table name is sent with a null row map. A Thrift failure becomes an IOException
          // carrying only the message text, without the TException as its cause.
          AmpoolClient.getInstance(cConf).persist(name, null);
      } catch (TException te) {
          throw new IOException(te.getMessage());
      }
  }

  @Override
  public void drop() throws IOException {
    throw new IOException("AmpoolTableAdmin::drop");
  }

  @Override
  public void truncate() throws IOException {
    throw new IOException("AmpoolTableAdmin::truncate");
  }

  @Override
  public void upgrade() throws IOException {
    throw new IOException("AmpoolTableAdmin::upgrade");
  }

  @Override
  public void close() throws IOException {
    throw new IOException("AmpoolTableAdmin::close");
  }

  /**
   * True only when the property reads "true" in any letter case; a missing property gives null,
   * which equalsIgnoreCase treats as false.
   */
  public static boolean supportsReadlessIncrements(DatasetSpecification spec) {
    return "true".equalsIgnoreCase(spec.getProperty("dataset.table.readless.increment"));
  }
}
