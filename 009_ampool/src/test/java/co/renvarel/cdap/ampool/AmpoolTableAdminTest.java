package co.renvarel.cdap.ampool;

import static org.junit.Assert.assertEquals;

import co.renvarel.cdap.HostSession;

import com.ampool.cdap.functions.AmpoolTableKey;
import com.ampool.cdap.server.AmpoolServer;
import com.gemstone.gemfire.cache.Region;

import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 009's definition and admin with 001's table, on the Geode region server stand-in.
 */
public class AmpoolTableAdminTest {
  private static Process server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = AmpoolServer.startChild();
  }

  @AfterClass
  public static void stopServer() {
    server.destroy();
  }

  @Test
  public void createSucceedsAndTheTableUsesItsRegion() throws Exception {
    assertEquals(Collections.singletonList("r1: a=1"),
                 HostSession.run("module co.renvarel.cdap.ampool.AmpoolTableModule", "create ampoolTable t",
                                 "put t r1 a 1", "commit t", "get t r1"));
    Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> region =
      AmpoolClientCache.getInstance(null).getRegion("cdap_default_t");
    assertEquals(1, region.get(new AmpoolTableKey("r1".getBytes("UTF-8"))).size());
  }
}
