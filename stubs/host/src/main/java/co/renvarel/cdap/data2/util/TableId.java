package co.renvarel.cdap.data2.util;

import co.renvarel.cdap.proto.Id;

/**
 * Stand-in for the host platform's table id: a namespace and a table name.
 */
public final class TableId {
  private final Id.Namespace namespace;
  private final String tableName;

  private TableId(Id.Namespace namespace, String tableName) {
    this.namespace = namespace;
    this.tableName = tableName;
  }

  public static TableId from(String namespace, String tableName) {
    return new TableId(Id.Namespace.from(namespace), tableName);
  }

  public Id.Namespace getNamespace() {
    return namespace;
  }

  public String getTableName() {
    return tableName;
  }
}
