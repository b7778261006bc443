package co.renvarel.cdap.api.data.stream;

/**
 * Stand-in for the host platform's stream declaration.
 */
public final class Stream {
  private final String name;

  public Stream(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
