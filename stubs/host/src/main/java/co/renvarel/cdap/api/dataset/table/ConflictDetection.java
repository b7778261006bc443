package co.renvarel.cdap.api.dataset.table;

/**
 * Stand-in for the host platform's conflict detection levels of a transactional table.
 */
public enum ConflictDetection { ROW, COLUMN, NONE }
