package co.renvarel.cdap.data2.transaction.stream;

import co.renvarel.cdap.data.stream.StreamFileOffset;

/**
 * Stand-in for the host platform's consumer state: how far one consumer instance has read.
 */
public final class StreamConsumerState {
  private final long groupId;
  private final int instanceId;
  private final Iterable<StreamFileOffset> state;

  public StreamConsumerState(long groupId, int instanceId, Iterable<StreamFileOffset> state) {
    this.groupId = groupId;
    this.instanceId = instanceId;
    this.state = state;
  }

  public long getGroupId() {
    return groupId;
  }

  public int getInstanceId() {
    return instanceId;
  }

  public Iterable<StreamFileOffset> getState() {
    return state;
  }
}
