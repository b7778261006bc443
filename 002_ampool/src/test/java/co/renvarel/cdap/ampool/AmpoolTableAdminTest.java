package co.renvarel.cdap.ampool;

import static org.junit.Assert.assertEquals;

import co.renvarel.cdap.HostSession;

import java.util.Collections;

import org.junit.Test;

/**
 * 002 on its own: its module registers its definition, whose admin refuses to create the table.
 */
public class AmpoolTableAdminTest {
  @Test
  public void adminRefusesCreate() throws Exception {
    assertEquals(Collections.singletonList("java.io.IOException: AmpoolTableAdmin::create"),
                 HostSession.run("module co.renvarel.cdap.ampool.AmpoolTableModule", "create ampoolTable t"));
  }
}
