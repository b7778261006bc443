package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.dataset.DatasetAdmin;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.inmemory.PrefixedNamespaces;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmpoolTableAdmin implements DatasetAdmin {
    private static final Logger LOG = LoggerFactory.getLogger(AmpoolTableAdmin.class);

    private CConfiguration cConf;
    private DatasetSpecification spec;
    private DatasetContext datasetContext;

    public AmpoolTableAdmin(DatasetContext datasetContext, CConfiguration cConf,
                            DatasetSpecification spec) {
        this.cConf = cConf;
        this.spec = spec;
        this.datasetContext = datasetContext;
    }

    @Override
    public boolean exists() throws IOException {
        throw new IOException("AmpoolTableAdmin::exists");
    }

    @Override
    public void create() throws IOException {
        // The table name is the namespaced name the table opens: prefix, namespace id and dataset
        // name, so prefix "cdap", namespace "default" and dataset "orders" give
        // "cdap_default_orders". Datasets with the same name in different namespaces therefore map
        // to different tables.
        String tableName = PrefixedNamespaces.namespace(cConf, datasetContext.getNamespaceId(), spec.getName());
        LOG.info("AMPOOL-> [ AmpoolTableAdmin ] Creating Table " + tableName);
        AmpoolTableUtils.createOrGetTable(cConf, tableName);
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
     * Check that this Table supports readless increments.
     */
    public static boolean supportsReadlessIncrements(DatasetSpecification spec) {
        // Only the value "true", in any letter case, enables this. A missing property, "yes" or
        // "1" all give false.
        return "true".equalsIgnoreCase(spec.getProperty("dataset.table.readless.increment"));
    }
}
