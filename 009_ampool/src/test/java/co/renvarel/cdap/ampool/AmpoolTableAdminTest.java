/*
 * Creates a table through the host session, writes and commits one cell and reads it back. It then
 * looks up the Geode region the create made and checks what the row holds there.
 */
package co.renvarel.cdap.ampool;

import static org.junit.Assert.assertEquals;

import co.renvarel.cdap.HostSession;
import co.renvarel.cdap.StandInServers;

import com.ampool.cdap.functions.AmpoolTableKey;
import com.gemstone.gemfire.cache.Region;

import java.util.Collections;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * 009's definition and admin with 001's table, on the Geode region server stand-in.
 */
public class AmpoolTableAdminTest {
  @ClassRule
  public static final ExternalResource SERVER = StandInServers.geode();

  @Test
  public void createSucceedsAndTheTableUsesItsRegion() throws Exception {
    assertEquals(Collections.singletonList("r1: a=1"),
                 HostSession.run("module co.renvarel.cdap.ampool.AmpoolTableModule", "create ampoolTable t",
                                 "put t r1 a 1", "commit t", "get t r1"));
    Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> region =
      AmpoolClientCache.getInstance(null).getRegion("cdap_default_t");
    // The region maps each row key to its columns; r1 was given only column a, so its entry has
    // size 1.
    assertEquals(1, region.get(new AmpoolTableKey("r1".getBytes("UTF-8"))).size());
  }
}
