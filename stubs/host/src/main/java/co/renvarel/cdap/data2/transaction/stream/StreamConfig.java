package co.renvarel.cdap.data2.transaction.stream;

import co.renvarel.cdap.proto.Id;

import org.apache.twill.filesystem.Location;

/**
 * Stand-in for the host platform's stream config: the stream and the directory of its files.
 */
public final class StreamConfig {
  private final Id.Stream streamId;
  private final Location location;

  public StreamConfig(Id.Stream streamId, Location location) {
    this.streamId = streamId;
    this.location = location;
  }

  public Id.Stream getStreamId() {
    return streamId;
  }

  public Location getLocation() {
    return location;
  }
}
