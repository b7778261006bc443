/*
 * Registers the metrics module in a fresh registry. It checks that the AmpoolMetricsTable and
 * MetricsTable class names each map to an AmpoolMetricsTableDefinition that reports that same name
 * as its type.
 */
package co.renvarel.cdap.ampool;

import static org.junit.Assert.assertEquals;

import co.renvarel.cdap.api.dataset.module.DatasetDefinitionRegistry;
import co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable;

import org.junit.Test;

/**
 * 006's module registers its definition under its two type names.
 */
public class AmpoolMetricsTableModuleTest {
  @Test
  public void registersBothTypeNames() {
    DatasetDefinitionRegistry registry = new DatasetDefinitionRegistry();
    new AmpoolMetricsTableModule().register(registry);
    // Fully qualified class names serve as the type names.
    for (String type : new String[] {AmpoolMetricsTable.class.getName(), MetricsTable.class.getName()}) {
      assertEquals(AmpoolMetricsTableDefinition.class, registry.get(type).getClass());
      assertEquals(type, registry.get(type).getName());
    }
  }
}
