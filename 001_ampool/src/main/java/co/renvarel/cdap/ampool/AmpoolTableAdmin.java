/*
 * Handles create for the dataset's region, and reads the spec flag that the table constructor
 * uses.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.dataset.DatasetAdmin;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.inmemory.PrefixedNamespaces;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to implement Administrative Operations on the AmpoolTable Dataset
 */
public class AmpoolTableAdmin implements DatasetAdmin {
  private static final Logger LOG = LoggerFactory.getLogger(AmpoolTableAdmin.class);
  private final CConfiguration cConf;
  private final DatasetContext datasetContext;
  private final String name;

  /**
   * Constructor to implement AmpoolTableAdmin
   * @param datasetContext {@link DatasetContext}
   * @param cConf {@link CConfiguration}
   * @param name Table Name
   */
  public AmpoolTableAdmin(DatasetContext datasetContext, CConfiguration cConf, String name) {
    this.cConf = cConf;
    this.datasetContext = datasetContext;
    // Namespaced the same way as AmpoolTable's constructor, so create opens the region that the
    // table later uses.
    this.name = PrefixedNamespaces.namespace(cConf, datasetContext.getNamespaceId(), name);
  }

  @Override
  public boolean exists() throws IOException {
    throw new IOException("AmpoolTableAdmin::exists");
  }

  @Override
  public void create() throws IOException {
    // createOrGetTable returns an existing region with this name rather than failing, so a
    // repeated create reuses it.
    AmpoolTableUtils.createOrGetTable(this.cConf, this.name);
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
   * True only when the property equals "true" in any letter case. "TRUE" gives true, while "yes"
   * or a missing property gives false.
   */
  public static boolean supportsReadlessIncrements(DatasetSpecification spec) {
    return "true".equalsIgnoreCase(spec.getProperty("dataset.table.readless.increment"));
  }
}
