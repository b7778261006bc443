package co.renvarel.cdap.data2.queue;

/**
 * Stand-in for the host platform's consumer config: the consumer group and the instance in it.
 */
public final class ConsumerConfig {
  private final long groupId;
  private final int instanceId;

  public ConsumerConfig(long groupId, int instanceId) {
    this.groupId = groupId;
    this.instanceId = instanceId;
  }

  public long getGroupId() {
    return groupId;
  }

  public int getInstanceId() {
    return instanceId;
  }
}
