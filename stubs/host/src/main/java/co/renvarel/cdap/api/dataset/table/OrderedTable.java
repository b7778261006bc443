package co.renvarel.cdap.api.dataset.table;

/**
 * Stand-in for the host platform's ordered table type; its name is a dataset type name.
 */
public interface OrderedTable extends Table {
}
