package co.renvarel.cdap.api.flow.flowlet;

import java.nio.ByteBuffer;

/**
 * Stand-in for the host platform's stream event: its body.
 */
public class StreamEvent {
  private final ByteBuffer body;

  public StreamEvent(ByteBuffer body) {
    this.body = body;
  }

  public ByteBuffer getBody() {
    return body;
  }
}
