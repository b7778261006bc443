/*
 * Registers four AmpoolTableDefinition instances with the registry. Two are built with custom
 * names and two with the class names of Table and OrderedTable, so one module covers both plain
 * and ordered table types.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.dataset.module.DatasetDefinitionRegistry;
import co.renvarel.cdap.api.dataset.module.DatasetModule;
import co.renvarel.cdap.api.dataset.table.OrderedTable;
import co.renvarel.cdap.api.dataset.table.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ampool - A cdap DatasetModule
 * 
 * Registers the Ampool table definitions for the table and ordered table types.
 */
public class AmpoolTableModule implements DatasetModule {

	private static final Logger LOG = LoggerFactory.getLogger(AmpoolTableModule.class);
	
	public void register(DatasetDefinitionRegistry registry) {
		LOG.info("AMPOOL [AmpoolTableModule] [ register ] ");
		registry.add(new AmpoolTableDefinition("ampoolTable"));
		registry.add(new AmpoolTableDefinition(Table.class.getName()));
		registry.add(new AmpoolTableDefinition("ampoolOrderedTable"));
		registry.add(new AmpoolTableDefinition(OrderedTable.class.getName()));
		
	}
}
