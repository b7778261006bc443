package co.renvarel.cdap.data.stream;

import org.apache.twill.filesystem.Location;

/**
 * Stand-in for the host platform's position in a stream file.
 */
public final class StreamFileOffset {
  private final Location eventLocation;
  private final long offset;

  public StreamFileOffset(Location eventLocation, long offset) {
    this.eventLocation = eventLocation;
    this.offset = offset;
  }

  public Location getEventLocation() {
    return eventLocation;
  }

  public long getOffset() {
    return offset;
  }
}
