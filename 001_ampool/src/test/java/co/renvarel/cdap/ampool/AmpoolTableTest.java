/*
 * Runs a scripted session through the host against a Geode server, then reads the backing region
 * directly to check what the committed writes left on the server.
 */
package co.renvarel.cdap.ampool;

import static org.junit.Assert.assertEquals;

import co.renvarel.cdap.HostSession;
import co.renvarel.cdap.StandInServers;

import com.ampool.cdap.functions.AmpoolTableKey;
import com.gemstone.gemfire.cache.Region;

import java.util.Arrays;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * 002's module with 001's definition, admin, table and utils, on the Geode region server stand-in.
 */
public class AmpoolTableTest {
  /**
   * ClassRule starts the server once before the class's tests and stops it after them.
   */
  @ClassRule
  public static final ExternalResource SERVER = StandInServers.geode();

  @Test
  public void tableJobWritesIntoTheRegionItsAdminCreates() throws Exception {
    // Only get, range and scan print lines. The rollback after the last commit takes back both r2
    // and r1's b=7, so r2 reads empty and r1 keeps b=5.
    assertEquals(Arrays.asList("r1: a=1, b=5", "r1: b=5", "r1: a=1", "r1: a=1, b=5", "r1: a=1, b=5", "r2: a=3",
                               "r2: ", "r1: a=1, b=5"),
                 HostSession.run(
                   "module co.renvarel.cdap.ampool.AmpoolTableModule", "create ampoolOrderedTable t",
                   "put t r1 a 1", "put t r1 b 2", "commit t", "put t r1 b 5", "commit t",
                   "get t r1", "get t r1 b", "range t r1 a z 1", "range t r1 - - 5", "scan t", "put t r2 a 3",
                   "put t r1 b 7", "commit t", "get t r2", "rollback t", "get t r2", "get t r1"));
    Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> region =
      AmpoolClientCache.getInstance(null).getRegion("cdap_default_t");
    // The region maps each row key to its columns, so r1's entry holds a and b, giving size 2.
    assertEquals(2, region.get(new AmpoolTableKey("r1".getBytes("UTF-8"))).size());
  }
}
