package co.renvarel.cdap.data.stream;

import co.renvarel.cdap.api.flow.flowlet.StreamEvent;

import java.nio.ByteBuffer;

/**
 * Stand-in for the host platform's stream event together with where it starts in its file.
 */
public class StreamEventOffset extends StreamEvent {
  private final StreamFileOffset fileOffset;

  public StreamEventOffset(ByteBuffer body, StreamFileOffset fileOffset) {
    super(body);
    this.fileOffset = fileOffset;
  }

  public StreamFileOffset getFileOffset() {
    return fileOffset;
  }
}
