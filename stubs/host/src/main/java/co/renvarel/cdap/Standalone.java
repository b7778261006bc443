package co.renvarel.cdap;

import co.renvarel.cdap.api.annotation.ProcessInput;
import co.renvarel.cdap.api.annotation.UseDataSet;
import co.renvarel.cdap.api.app.AbstractApplication;
import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.DataSetException;
import co.renvarel.cdap.api.dataset.DatasetAdmin;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetDefinition;
import co.renvarel.cdap.api.dataset.DatasetProperties;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.api.dataset.module.DatasetDefinitionRegistry;
import co.renvarel.cdap.api.dataset.module.DatasetModule;
import co.renvarel.cdap.api.dataset.table.Row;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.api.dataset.table.Table;
import co.renvarel.cdap.api.flow.AbstractFlow;
import co.renvarel.cdap.api.flow.flowlet.AbstractFlowlet;
import co.renvarel.cdap.api.flow.flowlet.StreamEvent;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.BufferingTable;
import co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable;
import co.renvarel.cdap.data2.queue.ConsumerConfig;
import co.renvarel.cdap.data2.transaction.stream.AbstractStreamFileConsumerFactory;
import co.renvarel.cdap.data2.transaction.stream.StreamAdmin;
import co.renvarel.cdap.data2.transaction.stream.StreamConsumer;
import co.renvarel.cdap.data2.transaction.stream.StreamConsumerStateStoreFactory;
import co.renvarel.cdap.proto.Id;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.apache.twill.filesystem.LocalLocationFactory;
import org.apache.twill.filesystem.Location;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host platform: a runner that loads dataset modules, creates and drives
 * datasets, and deploys and runs an application's flowlets on its streams, one command a line
 * from standard input. Settings come from CConfiguration.create().
 */
public class Standalone {
  private static final String NAMESPACE = "default";

  private final CConfiguration cConf = CConfiguration.create();
  private final DatasetContext context = DatasetContext.from(NAMESPACE);
  private final ClassLoader classLoader = Standalone.class.getClassLoader();
  private final DatasetDefinitionRegistry registry = new DatasetDefinitionRegistry();
  private final Map<String, DatasetDefinition<?, ?>> definitions = new LinkedHashMap<>();
  private final Map<String, DatasetSpecification> specs = new LinkedHashMap<>();
  private final Map<String, Object> datasets = new LinkedHashMap<>();
  private final StreamAdmin streamAdmin;
  private final StreamConsumerStateStoreFactory stateStoreFactory = new StreamConsumerStateStoreFactory();
  private final Set<String> streams = new HashSet<>();
  private final List<AbstractFlow> flows = new ArrayList<>();

  public Standalone(File streamDir) {
    this.streamAdmin = new StreamAdmin(new LocalLocationFactory(streamDir).create("streams"));
  }

  /**
   * Results go to standard output; everything else printed there, logs included, goes to
   * standard error. The JVM ends with the session, store clients the plug-ins opened included.
   */
  public static void main(String[] args) throws Exception {
    PrintStream results = System.out;
    System.setOut(System.err);
    new Standalone(Files.createTempDirectory("streams").toFile())
      .run(new BufferedReader(new InputStreamReader(System.in, Charsets.UTF_8)), results);
    System.exit(0);
  }

  /**
   * Runs every command up to quit or the end of input, then closes the open datasets.
   */
  public void run(BufferedReader in, PrintStream out) throws IOException {
    String line;
    while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
      String[] args = line.trim().split("\\s+");
      if (args[0].isEmpty()) {
        continue;
      }
      try {
        execute(args, out);
      } catch (Throwable t) {
        while ((t instanceof InvocationTargetException || t instanceof DataSetException) && t.getCause() != null) {
          t = t.getCause();
        }
        out.println(t.getClass().getName() + ": " + t.getMessage());
      }
    }
    for (Object dataset : datasets.values()) {
      close(dataset);
    }
    out.flush();
  }

  private void execute(String[] a, PrintStream out) throws Exception {
    switch (a[0]) {
      case "module":
        ((DatasetModule) Class.forName(a[1]).newInstance()).register(registry);
        break;
      case "create":
        DatasetProperties.Builder properties = DatasetProperties.builder();
        for (String property : Arrays.copyOfRange(a, 3, a.length)) {
          String[] keyValue = property.split("=", 2);
          properties.add(keyValue[0], keyValue[1]);
        }
        create(a[1], a[2], properties.build());
        break;
      case "admin":
        admin(a[1], a[2], out);
        return;
      case "put":
        table(a[1]).put(b(a[2]), b(a[3]), b(a[4]));
        break;
      case "get":
        print(a.length > 3 ? table(a[1]).get(b(a[2]), columns(a, 3)) : table(a[1]).get(b(a[2])), out);
        return;
      case "range":
        print(table(a[1]).get(b(a[2]), bytesOrNull(a[3]), bytesOrNull(a[4]), Integer.parseInt(a[5])), out);
        return;
      case "scan":
        Scanner scanner = table(a[1]).scan(a.length > 2 ? b(a[2]) : null, a.length > 3 ? b(a[3]) : null);
        try {
          Row row;
          while ((row = scanner.next()) != null) {
            print(row, out);
          }
        } finally {
          close(scanner);
        }
        return;
      case "commit":
        ((BufferingTable) dataset(a[1])).commitTx();
        break;
      case "rollback":
        ((BufferingTable) dataset(a[1])).rollbackTx();
        break;
      case "mput":
        metrics(a[1]).put(cell(a[2], a[3], a[4]));
        break;
      case "mget":
        byte[] value = metrics(a[1]).get(b(a[2]), b(a[3]));
        out.println(value == null ? "null" : String.valueOf(Bytes.toLong(value)));
        return;
      case "increment":
        metrics(a[1]).increment(cell(a[2], a[3], a[4]));
        break;
      case "incrementAndGet":
        out.println(metrics(a[1]).incrementAndGet(b(a[2]), b(a[3]), Long.parseLong(a[4])));
        return;
      case "swap":
        out.println(metrics(a[1]).swap(b(a[2]), b(a[3]), longOrNull(a[4]), longOrNull(a[5])));
        return;
      case "mdelete":
        metrics(a[1]).delete(b(a[2]), columns(a, 3));
        break;
      case "deploy":
        deploy(a[1]);
        break;
      case "send":
        send(a[1], Joiner.on(' ').join(Arrays.copyOfRange(a, 2, a.length)));
        break;
      case "run":
        out.println(runFlowlets() + " events processed");
        return;
      default:
        throw new IllegalArgumentException("Unknown command: " + a[0]);
    }
    out.println("ok");
  }

  /**
   * Configures the dataset, creates it through its admin and opens it.
   */
  private void create(String type, String instance, DatasetProperties properties) throws Exception {
    DatasetDefinition<?, ?> definition = registry.get(type);
    DatasetSpecification spec = definition.configure(instance, properties);
    DatasetAdmin admin = definition.getAdmin(context, spec, classLoader);
    try {
      admin.create();
    } finally {
      close(admin);
    }
    Object dataset = definition.getDataset(context, spec, Collections.<String, String>emptyMap(), classLoader);
    definitions.put(instance, definition);
    specs.put(instance, spec);
    datasets.put(instance, dataset);
  }

  private void admin(String instance, String operation, PrintStream out) throws Exception {
    dataset(instance);
    DatasetAdmin admin = definitions.get(instance).getAdmin(context, specs.get(instance), classLoader);
    if (operation.equals("close")) {
      admin.close();
      out.println("ok");
      return;
    }
    try {
      switch (operation) {
        case "exists":
          out.println(admin.exists());
          return;
        case "create":
          admin.create();
          break;
        case "drop":
          admin.drop();
          break;
        case "truncate":
          admin.truncate();
          break;
        case "upgrade":
          admin.upgrade();
          break;
        default:
          throw new IllegalArgumentException("Unknown admin operation: " + operation);
      }
      out.println("ok");
    } finally {
      close(admin);
    }
  }

  /**
   * Creates the application's datasets, fills the flowlets' dataset fields and keeps its flows.
   */
  private void deploy(String applicationClass) throws Exception {
    AbstractApplication app = (AbstractApplication) Class.forName(applicationClass).newInstance();
    app.configure();
    for (Map.Entry<String, Class<?>> dataset : app.getDatasetTypes().entrySet()) {
      create(dataset.getValue().getName(), dataset.getKey(), app.getDatasetProperties().get(dataset.getKey()));
    }
    streams.addAll(app.getStreams());
    for (AbstractFlow flow : app.getFlows()) {
      flow.configure();
      for (AbstractFlowlet flowlet : flow.getFlowlets().values()) {
        // Only fields declared on the flowlet's own class are filled here, so a @UseDataSet field
        // inherited from a superclass stays null, whereas the platform also injects datasets into
        // inherited fields.
        for (Field field : flowlet.getClass().getDeclaredFields()) {
          UseDataSet use = field.getAnnotation(UseDataSet.class);
          if (use != null) {
            field.setAccessible(true);
            field.set(flowlet, dataset(use.value()));
          }
        }
      }
      flows.add(flow);
    }
  }

  private void send(String stream, String body) throws IOException {
    if (!streams.contains(stream)) {
      throw new IllegalArgumentException("Unknown stream: " + stream);
    }
    Location streamLocation = streamAdmin.getConfig(Id.Stream.from(NAMESPACE, stream)).getLocation();
    streamLocation.mkdirs();
    try (OutputStream os = new FileOutputStream(new File(streamLocation.append("events.dat").toURI()), true)) {
      os.write(Bytes.toBytes(body + "\n"));
    }
  }

  /**
   * Has each flowlet's consumer poll its stream, gives every event to the flowlet, then commits
   * the datasets and the consumer.
   *
   * @return the number of events processed
   */
  private int runFlowlets() throws Exception {
    String factoryClass = cConf.get("stream.consumer.factory");
    if (factoryClass == null) {
      throw new IllegalStateException("stream.consumer.factory is not set");
    }
    Constructor<?> constructor = Class.forName(factoryClass).getDeclaredConstructor(
      CConfiguration.class, StreamAdmin.class, StreamConsumerStateStoreFactory.class);
    constructor.setAccessible(true);
    AbstractStreamFileConsumerFactory factory =
      (AbstractStreamFileConsumerFactory) constructor.newInstance(cConf, streamAdmin, stateStoreFactory);
    int processed = 0;
    long groupId = 0;
    for (AbstractFlow flow : flows) {
      for (Map.Entry<String, AbstractFlowlet> flowlet : flow.getFlowlets().entrySet()) {
        String stream = flow.getFlowletStreams().get(flowlet.getKey());
        Method process = processMethod(flowlet.getValue());
        StreamConsumer consumer = factory.create(Id.Stream.from(NAMESPACE, stream), flow.getName(),
                                                 new ConsumerConfig(groupId++, 0));
        try {
          // One poll takes up to Integer.MAX_VALUE events, with no transaction around them; if a
          // process method throws, the command ends before any dataset or the consumer is
          // committed, whereas the platform processes events inside transactions and rolls back a
          // failed batch.
          for (StreamEvent event : consumer.poll(Integer.MAX_VALUE)) {
            process.invoke(flowlet.getValue(), event);
            processed++;
          }
          for (Object dataset : datasets.values()) {
            if (dataset instanceof BufferingTable) {
              ((BufferingTable) dataset).commitTx();
            }
          }
          consumer.commitTx();
        } finally {
          close(consumer);
        }
      }
    }
    return processed;
  }

  private static Method processMethod(AbstractFlowlet flowlet) {
    // The first public @ProcessInput method found is used for every event, whatever its parameter
    // type, and getMethods gives no fixed order when there are several; the platform instead
    // chooses among process methods by input type.
    for (Method method : flowlet.getClass().getMethods()) {
      if (method.isAnnotationPresent(ProcessInput.class)) {
        return method;
      }
    }
    throw new IllegalArgumentException("No @ProcessInput method in " + flowlet.getClass().getName());
  }

  private Object dataset(String instance) {
    Object dataset = datasets.get(instance);
    if (dataset == null) {
      throw new IllegalArgumentException("No dataset " + instance);
    }
    return dataset;
  }

  private Table table(String instance) {
    return (Table) dataset(instance);
  }

  private MetricsTable metrics(String instance) {
    return (MetricsTable) dataset(instance);
  }

  /**
   * Closes what the host opened; a failure is logged and does not fail the command.
   */
  private static void close(Object closeable) {
    try {
      if (closeable instanceof Scanner) {
        ((Scanner) closeable).close();
      } else if (closeable instanceof AutoCloseable) {
        ((AutoCloseable) closeable).close();
      }
    } catch (Exception e) {
      LoggerFactory.getLogger(Standalone.class).warn("Closing {} failed: {}", closeable.getClass().getName(), e.toString());
    }
  }

  private static void print(Row row, PrintStream out) {
    List<String> columns = new ArrayList<>();
    for (Map.Entry<byte[], byte[]> column : row.getColumns().entrySet()) {
      columns.add(Bytes.toString(column.getKey()) + "=" + Bytes.toString(column.getValue()));
    }
    out.println(Bytes.toString(row.getRow()) + ": " + Joiner.on(", ").join(columns));
  }

  private static byte[] b(String s) {
    return Bytes.toBytes(s);
  }

  private static byte[] bytesOrNull(String value) {
    return value.equals("-") ? null : b(value);
  }

  private static byte[][] columns(String[] a, int from) {
    byte[][] columns = new byte[a.length - from][];
    for (int i = from; i < a.length; i++) {
      columns[i - from] = b(a[i]);
    }
    return columns;
  }

  private static byte[] longOrNull(String value) {
    return value.equals("-") ? null : Bytes.toBytes(Long.parseLong(value));
  }

  private static NavigableMap<byte[], NavigableMap<byte[], Long>> cell(String row, String column, String value) {
    NavigableMap<byte[], Long> columns = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    columns.put(b(column), Long.parseLong(value));
    NavigableMap<byte[], NavigableMap<byte[], Long>> rows = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    rows.put(b(row), columns);
    return rows;
  }
}
