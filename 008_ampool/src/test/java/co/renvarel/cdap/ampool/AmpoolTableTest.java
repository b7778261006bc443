package co.renvarel.cdap.ampool;

import static org.junit.Assert.assertEquals;

import co.renvarel.cdap.HostSession;
import co.renvarel.cdap.StandInServers;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * 008's module and no-op admin with 002's table, on the Geode region server stand-in.
 */
public class AmpoolTableTest {
  @ClassRule
  public static final ExternalResource SERVER = StandInServers.geode();

  @Test
  public void tableJob() throws Exception {
    assertEquals(Arrays.asList(
      "r1: a=1, b=5", "r2: b=4", "r1: a=1", "r9: ", "r1: a=1, b=5", "r2: a=3, b=4", "r1: a=1, b=5",
      "r2: a=3, b=4", "r3: a=6", "r3: ", "r1: a=1, b=5"),
                 HostSession.run(
                   "module co.renvarel.cdap.ampool.AmpoolTableModule", "create table t",
                   "put t r1 a 1", "put t r1 b 2", "commit t", "put t r2 a 3", "put t r2 b 4", "commit t",
                   "put t r1 b 5", "commit t",
                   "get t r1", "get t r2 b z", "range t r1 a z 1", "range t r9 a z 5", "range t r1 - - 5",
                   "scan t r2 r3", "scan t",
                   "put t r3 a 6", "put t r1 b 7", "commit t", "get t r3", "rollback t", "get t r3", "get t r1"));
    // The rollback gave r1's overwritten column its earlier value back.
    // A second client reads the rows from the servers: named columns through the column function.
    // The rolled back row stays as a row without columns.
    assertEquals(Arrays.asList("r1: a=1, b=5", "r2: a=3", "r1: a=1, b=5", "r2: a=3, b=4", "r3: "),
                 HostSession.runInChild("module co.renvarel.cdap.ampool.AmpoolTableModule", "create table t",
                                        "get t r1 a b", "get t r2 a z", "scan t"));
  }
}
