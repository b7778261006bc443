package co.renvarel.cdap.data2.transaction.stream;

import co.renvarel.cdap.proto.Id;

import java.io.IOException;

import org.apache.twill.filesystem.Location;

/**
 * Stand-in for the host platform's stream admin: a stream's files lie under
 * base/namespace/stream.
 */
public class StreamAdmin {
  private final Location baseLocation;

  public StreamAdmin(Location baseLocation) {
    this.baseLocation = baseLocation;
  }

  public StreamConfig getConfig(Id.Stream streamId) throws IOException {
    return new StreamConfig(streamId, baseLocation.append(streamId.getNamespace().getId()).append(streamId.getId()));
  }
}
