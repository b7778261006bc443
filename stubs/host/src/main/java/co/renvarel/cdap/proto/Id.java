package co.renvarel.cdap.proto;

/**
 * Stand-in for the host platform's ids of namespaces and streams.
 */
public abstract class Id {
  private Id() {
  }

  /**
   * A namespace id.
   */
  public static final class Namespace extends Id {
    private final String id;

    private Namespace(String id) {
      this.id = id;
    }

    public static Namespace from(String id) {
      return new Namespace(id);
    }

    public String getId() {
      return id;
    }
  }

  /**
   * A stream id: a namespace and a stream name.
   */
  public static final class Stream extends Id {
    private final Namespace namespace;
    private final String streamName;

    private Stream(Namespace namespace, String streamName) {
      this.namespace = namespace;
      this.streamName = streamName;
    }

    public static Stream from(String namespace, String streamName) {
      return new Stream(Namespace.from(namespace), streamName);
    }

    public Namespace getNamespace() {
      return namespace;
    }

    public String getId() {
      return streamName;
    }
  }
}
