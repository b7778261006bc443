/*
 * Registers a stream, a table dataset described by a two-field string record schema, and a flow
 * that routes the stream into a single flowlet. The flowlet writes each non-empty event body as a
 * table row keyed by a count it keeps itself.
 */
package co.renvarel.cdap.examples.testdataset;

import co.renvarel.cdap.api.annotation.ProcessInput;
import co.renvarel.cdap.api.annotation.UseDataSet;
import co.renvarel.cdap.api.app.AbstractApplication;
import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.data.schema.Schema;
import co.renvarel.cdap.api.data.stream.Stream;
import co.renvarel.cdap.api.dataset.DatasetProperties;
import co.renvarel.cdap.api.dataset.table.Put;
import co.renvarel.cdap.api.dataset.table.Table;
import co.renvarel.cdap.api.flow.AbstractFlow;
import co.renvarel.cdap.api.flow.flowlet.AbstractFlowlet;
import co.renvarel.cdap.api.flow.flowlet.StreamEvent;

/**
 * Stores non-empty stream events as rows of a test table dataset.
 */
public class TestDataset extends AbstractApplication {

  @Override
  public void configure() {
    setName("TestDataset");
    setDescription("A program that creates test datasets and fills them with test data");
    addStream(new Stream("streamTestDataset"));

    Schema schema = Schema.recordOf("testDsSchema",
      Schema.Field.of("id", Schema.of(Schema.Type.STRING)),
      Schema.Field.of("value", Schema.of(Schema.Type.STRING))
    );
    // The "id" schema field is named as the row field, so the row key the flowlet writes stands
    // for id.
    createDataset("dsTest", Table.class, DatasetProperties.builder()
      .add("schema", schema.toString())
      .add("schema.row.field", "id")
      .build());

    addFlow(new StreamFlow());
  }

  /**
   * Sample Flow.
   */
  public static final class StreamFlow extends AbstractFlow {
    @Override
    protected void configureFlow() {
      setName("StreamFlow");
      setDescription("A flow that collects names");
      addFlowlet("saver", new StreamEventHandler());
      // Both names must match the stream added in configure and the flowlet added above.
      connectStream("streamTestDataset", "saver");
    }
  }

  /**
   * Sample Flowlet.
   */
  public static final class StreamEventHandler extends AbstractFlowlet {

    @UseDataSet("dsTest")
    private Table dsTest;

    /**
     * Starts at zero, so the first stored event gets row key "1".
     */
    private long rowcount;

    @ProcessInput
    public void process(StreamEvent event) {
      byte[] value = Bytes.toBytes(event.getBody());
      // Empty bodies are skipped without advancing the count, so keys stay consecutive.
      if (value.length > 0) {
        rowcount++;
        // For the third stored event this gives row key "3", with the body bytes in its "value"
        // column.
        dsTest.put(new Put(String.format("%1$d", rowcount)).add("value", value));
      }
    }
  }
}
