/*
 * Opens a table without a host session, against a Thrift server using the binary protocol. It
 * registers the module in a fresh DatasetDefinitionRegistry and asks the ampoolTable definition
 * for a dataset. One test drives puts, a commit, whole-row and column-range gets, a full scan and
 * a rollback through BufferingTable's own methods. The other expects building the table to fail
 * with IOException when the configured address refuses connections.
 */
package co.renvarel.cdap.ampool;

import static org.junit.Assert.assertEquals;

import co.renvarel.cdap.StandInServers;
import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetDefinition;
import co.renvarel.cdap.api.dataset.DatasetProperties;
import co.renvarel.cdap.api.dataset.module.DatasetDefinitionRegistry;
import co.renvarel.cdap.api.dataset.table.Row;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.data2.dataset2.lib.table.BufferingTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * 004's table on its own binary connection, with 002's module and 009's definition, on the
 * CdapMonarch service stand-in (binary protocol). 004's admin refuses create, so the table is
 * opened through the definition alone.
 */
public class AmpoolTableTest {
  @ClassRule
  public static final ExternalResource SERVER = StandInServers.thrift(true);

  @Test
  public void tableJobWithWholeRowGetAndFullScan() throws Exception {
    // The cast relies on the definition returning a BufferingTable, whose commitTx and rollbackTx
    // are called directly.
    BufferingTable table = (BufferingTable) open();
    table.put(Bytes.toBytes("r2"), Bytes.toBytes("a"), Bytes.toBytes("3"));
    table.put(Bytes.toBytes("r1"), Bytes.toBytes("a"), Bytes.toBytes("1"));
    table.put(Bytes.toBytes("r1"), Bytes.toBytes("b"), Bytes.toBytes("2"));
    table.commitTx();
    List<String> rows = new ArrayList<>();
    rows.add(text(table.get(Bytes.toBytes("r1"))));
    // Columns from b toward z with limit 5 return only b=2 here.
    rows.add(text(table.get(Bytes.toBytes("r1"), Bytes.toBytes("b"), Bytes.toBytes("z"), 5)));
    // Null start and stop columns put no bound on the columns, so both a and b come back.
    rows.add(text(table.get(Bytes.toBytes("r1"), null, null, 5)));
    // Null start and stop rows scan every row; next returns null once the rows run out.
    Scanner scanner = table.scan(null, null);
    for (Row row = scanner.next(); row != null; row = scanner.next()) {
      rows.add(text(row));
    }
    // Rolling back the committed transaction undoes its puts, so r1 then reads with no columns.
    table.rollbackTx();
    rows.add(text(table.get(Bytes.toBytes("r1"))));
    table.close();
    assertEquals(Arrays.asList("r1: a=1 b=2 ", "r1: b=2 ", "r1: a=1 b=2 ", "r1: a=1 b=2 ", "r2: a=3 ", "r1: "), rows);
  }

  @Test(expected = IOException.class)
  public void tableIsNotBuiltWithNoServerReachable() throws Exception {
    String live = System.getProperty("ampool.server.address.port");
    System.setProperty("ampool.server.address.port", StandInServers.closedAddress());
    try {
      open();
    } finally {
      // Restores the live address even when open throws.
      System.setProperty("ampool.server.address.port", live);
    }
  }

  private static Object open() throws IOException {
    DatasetDefinitionRegistry registry = new DatasetDefinitionRegistry();
    new AmpoolTableModule().register(registry);
    DatasetDefinition<?, ?> definition = registry.get("ampoolTable");
    // The spec names instance t with no properties, and the context places it in namespace
    // default. getDataset accepts the null arguments and class loader.
    return definition.getDataset(
      DatasetContext.from("default"), definition.configure("t", DatasetProperties.builder().build()), null, null);
  }

  private static String text(Row row) {
    StringBuilder text = new StringBuilder(Bytes.toString(row.getRow())).append(": ");
    for (Map.Entry<byte[], byte[]> column : row.getColumns().entrySet()) {
      // Each column is followed by a space, which is why the expected strings end in one, as in
      // "r1: a=1 b=2 ".
      text.append(Bytes.toString(column.getKey())).append('=').append(Bytes.toString(column.getValue())).append(' ');
    }
    return text.toString();
  }
}
