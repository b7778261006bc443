/*
 * Registers the metrics module in a host session and creates one instance under each of its two
 * type names. It then checks that both backing regions exist.
 */
package co.renvarel.cdap.ampool.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import co.renvarel.cdap.HostSession;
import co.renvarel.cdap.StandInServers;
import co.renvarel.cdap.ampool.AmpoolClientCache;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * 011's metrics module and definition, on the Geode region server stand-in.
 */
public class AmpoolMetricsTableModuleTest {
  @ClassRule
  public static final ExternalResource SERVER = StandInServers.geode();

  @Test
  public void moduleRegistersBothNamesAndCreatesTheRegion() throws Exception {
    // 011's own table refuses every call by its own code.
    assertEquals(Arrays.asList("java.lang.RuntimeException: AmpoolMetricsTable::get"),
                 HostSession.run("module co.renvarel.cdap.ampool.metrics.AmpoolMetricsTableModule",
                                 "create co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable m1",
                                 "create co.renvarel.cdap.ampool.metrics.AmpoolMetricsTable m2", "mget m1 r c"));
    // Region names join namespace and instance: default with m1 gives cdap_default_m1, and
    // likewise m2.
    assertNotNull(AmpoolClientCache.getInstance(null).getRegion("cdap_default_m1"));
    assertNotNull(AmpoolClientCache.getInstance(null).getRegion("cdap_default_m2"));
  }
}
