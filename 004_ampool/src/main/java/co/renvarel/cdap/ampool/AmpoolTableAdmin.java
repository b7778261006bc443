/*
 * Implements the dataset admin contract by throwing an IOException named after the method from
 * each lifecycle call, close included, so none of them touches storage. The one working member,
 * the static supportsReadlessIncrements, reads a spec property. The AmpoolTable constructor calls
 * it to set its readless increment flag.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.dataset.DatasetAdmin;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.common.conf.CConfiguration;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmpoolTableAdmin implements DatasetAdmin {
    private static final Logger LOG = LoggerFactory.getLogger(AmpoolTableAdmin.class);
    private final CConfiguration cConf;
    private final DatasetSpecification spec;
    private final DatasetContext datasetContext;

    /**
     * Stores the context, configuration and spec without checking them.
     */
    public AmpoolTableAdmin(DatasetContext datasetContext, CConfiguration cConf, DatasetSpecification spec) {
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
        throw new IOException("AmpoolTableAdmin::create");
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

    public static boolean supportsReadlessIncrements(DatasetSpecification spec) {
        // The match is case-insensitive, so TRUE or True give true. A missing property yields
        // null, and equalsIgnoreCase(null) gives false.
        return "true".equalsIgnoreCase(spec.getProperty("dataset.table.readless.increment"));
    }
}
