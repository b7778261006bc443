package co.renvarel.cdap.ampool;

import static org.junit.Assert.assertEquals;

import co.renvarel.cdap.HostSession;
import co.renvarel.cdap.StandInServers;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * 003's table and admin, with 002's module and 009's definition, on the CdapMonarch service
 * stand-in (compact protocol, framed).
 */
public class AmpoolTableTest {
  @ClassRule
  public static final ExternalResource SERVER = StandInServers.thrift(false);

  @Test
  public void tableJob() throws Exception {
    assertEquals(Arrays.asList("r1: a=1, b=2", "r1: b=2", "r1: a=1", "r1: a=1, b=2", "r2: a=3", "r2: a=3",
                               "r2: a=3", "r2: "),
                 HostSession.run(
                   "module co.renvarel.cdap.ampool.AmpoolTableModule", "create ampoolTable t", "admin t create",
                   "put t r1 a 1", "put t r1 b 2", "commit t", "put t r2 a 3", "commit t",
                   "get t r1", "get t r1 b", "range t r1 a z 1", "scan t", "scan t r2 r3", "get t r2",
                   "rollback t", "get t r2"));
  }
}
