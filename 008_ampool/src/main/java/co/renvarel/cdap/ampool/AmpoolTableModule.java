/*
 * Registers the Ampool-backed table definition under four dataset type names, the short names
 * "table" and "orderedTable" plus the fully qualified names of Table and OrderedTable, so each of
 * them resolves to an AmpoolTableDefinition.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.dataset.module.DatasetDefinitionRegistry;
import co.renvarel.cdap.api.dataset.module.DatasetModule;
import co.renvarel.cdap.api.dataset.table.OrderedTable;
import co.renvarel.cdap.api.dataset.table.Table;

public class AmpoolTableModule implements DatasetModule {

    /**
     * Each add call builds its own definition instance, and these instances differ only in name.
     */
    @Override
    public void register(DatasetDefinitionRegistry registry) {

        // Simple Table dataset
        registry.add(new AmpoolTableDefinition("table"));

        // Default naming of types
        registry.add(new AmpoolTableDefinition(Table.class.getName()));

        // Ordered Table dataset
        registry.add(new AmpoolTableDefinition("orderedTable"));
        registry.add(new AmpoolTableDefinition(OrderedTable.class.getName()));
    }
}
