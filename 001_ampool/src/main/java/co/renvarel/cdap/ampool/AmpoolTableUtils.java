package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.api.dataset.table.Scan;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.Update;
import co.renvarel.cdap.data2.dataset2.lib.table.inmemory.PrefixedNamespaces;

import com.ampool.cdap.functions.AmpoolTableCreationFunction;
import com.ampool.cdap.functions.AmpoolTableKey;
import com.ampool.cdap.functions.AmpoolTableMultiColumnGetFunction;
import com.ampool.cdap.functions.AmpoolTableScanFunction;
import com.gemstone.gemfire.GemFireException;
import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionExistsException;
import com.gemstone.gemfire.cache.client.ClientRegionFactory;
import com.gemstone.gemfire.cache.client.ClientRegionShortcut;
import com.gemstone.gemfire.cache.execute.Execution;
import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionService;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Class to implement the AmpoolTable Util
 */
public class AmpoolTableUtils {

    // TABLE LOCK
    public static final Object TABLELOCK = new Object();

    /**
    * Function to create or get the region in the ampool cluster
     * @param cConf
     * @param tableName
    * @return tableRegion
    */
    public static Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> createOrGetTable(CConfiguration cConf,
                                                                                        String tableName)  {

        Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> table;

        // Only this lookup passes cConf; every other getInstance call in this class passes null.
        LogWriter logWriter = AmpoolClientCache.getInstance(cConf).getLogger();
        logWriter.config("AmpoolTableUtils::createOrGetTable");


        // An existing client region is returned without running the creation function.
        table = AmpoolClientCache.getInstance(null).getRegion(tableName);

        if( table != null) {
            // Region Already Found
            return table;
        }

        try {
            // execute(id) finds the function by its id, so it is registered before it is executed.
            Function atcf = new AmpoolTableCreationFunction();
            FunctionService.registerFunction(atcf);
            // Serializes creation across threads in this JVM. Two threads that both miss the
            // lookup above would otherwise both call crf.create for the same name.
            synchronized (TABLELOCK) {
                // Runs the creation function on the servers of the default pool, with the table
                // name as the only argument.
                Execution members =  FunctionService.onServers(AmpoolClientCache.getInstance(null).getDefaultPool()).withArgs(tableName);
                ResultCollector results = members.execute(atcf.getId());
                // Wait for the servers to finish creating the region
                results.getResult();
                // The client region is created only after the servers hold the region.
                // CACHING_PROXY keeps local copies of entries and forwards operations to the
                // server region.
                ClientRegionFactory<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> crf = AmpoolClientCache.getInstance(null)
                     .createClientRegionFactory(ClientRegionShortcut.CACHING_PROXY);
                table = crf.create(tableName);
            }
        } catch (RegionExistsException re) {
            // crf.create fails when another creator got there first; the region already registered
            // under that name is returned instead.
            logWriter.config("AmpoolTableUtils::createOrGetTable Region Already Exists");
            table = AmpoolClientCache.getInstance(null).getRegion(tableName);
        } catch (GemFireException ge) {
            logWriter.config("AmpoolTableUtils::createOrGetTable GemFireException Occured");
            logWriter.error(ge.getStackTrace().toString());
            throw ge;
        } catch (Exception e) {
            logWriter.config("AmpoolTableUtils::createOrGetTable Exception Occured");
            logWriter.error(e.getStackTrace().toString());
            throw e;
        }

        return table;
    }

    /**
     * Function to create or get the region of a dataset, under the PrefixedNamespaces name that
     * AmpoolTableAdmin creates
     * @param datasetContext
     * @param spec
     * @param cConf
     * @return tableRegion
     */
    public static Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> createOrGetTable(DatasetContext datasetContext,
                                                                                        DatasetSpecification spec,
                                                                                        CConfiguration cConf) {
        return createOrGetTable(cConf, PrefixedNamespaces.namespace(cConf, datasetContext.getNamespaceId(),
                                                                    spec.getName()));
    }

    /**
     *
     * @param tableRegion
     * @param row
     * @param columns
     * @return NavigableMap->Result
     */
    private static NavigableMap<byte[], byte[]> getPersistedFromLocalClientCache(Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion,
                                                                                byte[] row, @Nullable byte[][] columns) {

        // With columns null, every non-null value of the row is returned. Otherwise each requested
        // column is put, even when its value is null or absent.
        LogWriter logWriter = AmpoolClientCache.getInstance(null).getLogger();
        logWriter.config("AmpoolTableUtils::getPersistedFromLocalClientCache");

        long startTime = System.nanoTime();
        NavigableMap<byte[], byte[]> result = Maps.newTreeMap(Bytes.BYTES_COMPARATOR);
        try {
            Map<AmpoolTableKey, byte[]> rowEntry = tableRegion.get(new AmpoolTableKey(row));
            if(rowEntry != null) {
                if(columns == null) {
                    // get everything.
                    for(Map.Entry<AmpoolTableKey, byte[]> column : rowEntry.entrySet()) {
                        if(column.getValue() != null) {
                            result.put(column.getKey().getKeyBytes(), column.getValue());
                        }
                    }
                } else {
                    // get only the specified columns
                    for(byte[] col : columns) {
                        byte[] columnValue = rowEntry.get(new AmpoolTableKey(col));
                        // A missing column maps to null here, while the columns == null branch
                        // drops nulls.
                        result.put(col, columnValue);
                    }
                }
            }
        } catch (GemFireException ge) {
            logWriter.config("getPersistedFromLocalClientCache::persists Exception");
            logWriter.config(ge.getStackTrace().toString());
            throw ge;
        }
        logWriter.config("getPersistedFromLocalClientCache Finished in " +
                (System.nanoTime() - startTime) + " NanoSecond");
        return result;
    }

    /**
     *
     * @param tableRegion
     * @param row
     * @param columns
     * @return Result->NavigableMap
     */
    private static NavigableMap<byte[], byte[]> getPersistedFromServerCache(Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion,
                                                                            byte[] row, @Nullable byte[][] columns) {
        // With columns null, the whole row is read through the region. Otherwise a function on the
        // region returns the requested column values.
        LogWriter logWriter = AmpoolClientCache.getInstance(null).getLogger();
        long startTime = System.nanoTime();
        logWriter.config("AmpoolTableUtils::getPersistedFromServerCache");
        NavigableMap<byte[], byte[]> result = Maps.newTreeMap(Bytes.BYTES_COMPARATOR);
        try {
            if(columns == null) {
                Map<AmpoolTableKey, byte[]> rowMap = tableRegion.get(new AmpoolTableKey(row));
                if (rowMap == null) {
                    logWriter.config("getPersistedFromServerCache -> Nothing found for the key");
                } else {
                    for (Map.Entry<AmpoolTableKey, byte[]> column : rowMap.entrySet()) {
                        if(column.getValue() != null) {
                            result.put(column.getKey().getKeyBytes(), column.getValue());
                        }
                    }
                }
            } else {
                // The argument layout is [row, col1, col2, ...]. Each member's value list lines up
                // with the columns, hence the idx + 1 offset below.
                List<byte[]> inputList = new ArrayList<>();
                inputList.add(row);
                for(byte[] col : columns) {
                    inputList.add(col);
                }

                Function atmcgf = new AmpoolTableMultiColumnGetFunction();
                FunctionService.registerFunction(atmcgf);
                Execution members =  FunctionService.onRegion(tableRegion).withArgs(inputList);
                ResultCollector results = members.execute(atmcgf.getId());
                List<List<byte[]>> listOfColumnValues = (List<List<byte[]>>) results.getResult();
                for (List<byte[]> eachList : listOfColumnValues) {
                    if(!eachList.isEmpty()) {
                        for (int idx = 0; idx < eachList.size(); idx++) {
                            // Example: row R with columns a and b gives inputList [R, a, b], and a
                            // member list [va, vb] yields a→va and b→vb. Empty lists are skipped,
                            // and a later non-empty list overwrites an earlier one.
                            result.put(inputList.get(idx + 1), eachList.get(idx));
                        }
                    }
                }
            }
        } catch (GemFireException ge) {
            logWriter.config("getPersistedFromServerCache Exception");
            logWriter.error(ge.getStackTrace().toString());
            throw ge;
        }
        logWriter.config("getPersistedFromServerCache Finished in " +
                (System.nanoTime() - startTime) + " NanoSecond");
        return result;
    }

  /**
    * Function to get a row from the table region in {@link NavigableMap}
    * @param tableRegion {@link Region}
    * @param row Row Key
    * @param columns List of Columns
    * @return Result->{@link NavigableMap}
    */
    public static NavigableMap<byte[], byte[]> getPersisted(Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion,
                                                         byte[] row, @Nullable byte[][] columns) throws Exception {

        // containsKey picks the path. When it is true, the row is read through region get;
        // otherwise the server path is used, which calls a function when columns are given.
        LogWriter logWriter = AmpoolClientCache.getInstance(null).getLogger();
        logWriter.config("AmpoolTableUtils::getPersisted");

        NavigableMap<byte[], byte[]> result = null;
        try {
            if(tableRegion.containsKey(new AmpoolTableKey(row))) {
                result = getPersistedFromLocalClientCache(tableRegion, row, columns);
            } else {
                result = getPersistedFromServerCache(tableRegion, row, columns);
            }
        } catch (GemFireException ge) {
            logWriter.config("getPersisted Exception");
            logWriter.error(ge.getStackTrace().toString());
            throw ge;
        }
        return result;
    }

    /**
     * Logs every column of a row before a put; geodeValue must not be null.
     */
    private static void logGeodeValue(String operation, byte[] key, Map<AmpoolTableKey, byte[]> geodeValue) {

        LogWriter logWriter = AmpoolClientCache.getInstance(null).getLogger();
        StringBuilder keyValueString = new StringBuilder();

        logWriter.config("Operation = " + operation);
        keyValueString.append("[ ").append(Arrays.toString(key)).append(" ] =>").append("\n");
        for(Map.Entry<AmpoolTableKey, byte[]> v : geodeValue.entrySet()) {
            keyValueString.append("\t").append("[ ").append(Arrays.toString(v.getKey().getKeyBytes()));
            keyValueString.append(" ==> ");
            keyValueString.append(Arrays.toString(v.getValue()));
            keyValueString.append(" ]").append("\n");
        }
        logWriter.config("PUT Operation " +  keyValueString.toString());

    }


    /**
     * Method to add the persist buff to the Region
     * @param tableRegion {@link Region}
     * @param buff (RowKey->(Column->value)) in {@link NavigableMap}
     * @return each buffered row as it was stored before this persist, which undo puts back
     * @throws Exception
     */
    public static Map<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> persists(
            Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion,
            NavigableMap<byte[], NavigableMap<byte[], Update>> buff) throws Exception {
        // Each buffered row's columns are set on the stored row map, so its other columns are kept.
        // One put stores it and replaces the map stored under that row key.
        byte[] geodeKey;
        long startTime = System.nanoTime();
        LogWriter logWriter = AmpoolClientCache.getInstance(null).getLogger();
        logWriter.config("AmpoolTableUtils::persists");
        Map<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> storedRows = new HashMap<>();

        try {
            for(Map.Entry<byte[],NavigableMap<byte[], Update>> eachRow : buff.entrySet()) {
                // Key for Geode Table
                geodeKey = eachRow.getKey();
                // The stored row, or a fresh map for a new row, so one row's columns stay out of the next.
                Map<AmpoolTableKey, byte[]> geodeValue = tableRegion.get(new AmpoolTableKey(geodeKey));
                if (geodeValue == null) {
                    geodeValue = new HashMap<>();
                }
                storedRows.put(new AmpoolTableKey(geodeKey), new HashMap<>(geodeValue));
                for(Map.Entry<byte[], Update> v : eachRow.getValue().entrySet()) {
                    geodeValue.put(new AmpoolTableKey(v.getKey()), v.getValue().getBytes());
                }
                logGeodeValue("PUT", geodeKey, geodeValue);
                tableRegion.put(new AmpoolTableKey(geodeKey), geodeValue);
            }
        } catch (GemFireException ge) {
            logWriter.config("persists Exception");
            logWriter.error(ge.getStackTrace().toString());
            throw ge;
        }
        long stopTime = System.nanoTime();
        long timeElaspaced = stopTime - startTime;
        logWriter.config("persists Finished in " + timeElaspaced + " NanoSecond");
        return storedRows;
    }

    /**
     * Method to undo the persist
     * @param tableRegion {@link Region}
     * @param persisted (RowKey->(Column->Update)) in {@link NavigableMap}
     * @param storedRows the rows as persists found them stored
     * @throws Exception
     */
    public static void undo(Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion,
                            NavigableMap<byte[], NavigableMap<byte[], Update>> persisted,
                            Map<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> storedRows) throws Exception {

        // Rolls back by giving the listed columns of each stored row the values they had before
        // the persist, removing those that had none. Rows that are no longer stored are skipped.
        LogWriter logWriter = AmpoolClientCache.getInstance(null).getLogger();
        logWriter.config("AmpoolTableUtils :: undo");

        try {
            for(Map.Entry<byte[], NavigableMap<byte[], Update>> row : persisted.entrySet()) {
                AmpoolTableKey currentKey = new AmpoolTableKey(row.getKey());
                Map<AmpoolTableKey, byte[]> rowFromAmpoolTable = tableRegion.get(currentKey);
                if(rowFromAmpoolTable == null) {
                    // Row for the key is null - Nothing to do
                    continue;
                }
                // Restore or remove the column in the row
                for(Map.Entry<byte[], Update> column : row.getValue().entrySet()) {
                    AmpoolTableKey columnKey = new AmpoolTableKey(column.getKey());
                    byte[] earlierValue = storedRows.get(currentKey).get(columnKey);
                    if (earlierValue == null) {
                        //This way works because the remove key is NOP if the key is not found
                        rowFromAmpoolTable.remove(columnKey);
                    } else {
                        rowFromAmpoolTable.put(columnKey, earlierValue);
                    }
                }
                // Write the restored row back to the region
                logGeodeValue("PUT", currentKey.getKeyBytes(), rowFromAmpoolTable);
                // Changing the map returned by get does not update the region; this put stores the
                // restored row.
                tableRegion.put(currentKey, rowFromAmpoolTable);
            }
        } catch (GemFireException ge) {
            AmpoolClientCache.getInstance(null).getLogger().config("undo Exception");
            AmpoolClientCache.getInstance(null).getLogger().error(ge.getStackTrace().toString());
            throw ge;
        }
    }

    /**
     * Method to implement the get operation on a particular rowKey between two specific column ranges
     * with a limit on max number of columns returned
     * @param tableRegion {@link Region}
     * @param row
     * @param startColumn
     * @param stopColumn
     * @param limit
     * @return (column->Values) in {@link NavigableMap}
     */
    public static NavigableMap<byte[], byte[]> getPersisted(Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion,
                                                        byte[] row, byte[] startColumn, byte[] stopColumn, int limit) {
        // Both startColumn and stopColumn are inclusive, a null one is open, and at most limit
        // columns are returned, lowest first. A limit of 0 or less returns an empty map.
        LogWriter logWriter = AmpoolClientCache.getInstance(null).getLogger();
        logWriter.config("AmpoolTableUtils::getPersisted New");
        NavigableMap<byte[], byte[]> result = Maps.newTreeMap(Bytes.BYTES_COMPARATOR);

        try {
            Map<AmpoolTableKey, byte[]> rowEntry = tableRegion.get(new AmpoolTableKey(row));
            if (rowEntry == null) {
                return result;
            }
            Set<AmpoolTableKey> keys = rowEntry.keySet();
            List<byte[]> keysInBytes = new ArrayList<>();
            for(AmpoolTableKey currentKey : keys) {
                keysInBytes.add(currentKey.getKeyBytes());
            }
            List<byte[]> keysFoundInTheRange = new ArrayList<>();
            // Sort the SortedKeys in Increasing Order
            Collections.sort(keysInBytes, new Bytes.ByteArrayComparator());
            // Sorting first makes the limit keep the lowest keys. Example: columns b, d, f with
            // start b, stop e and limit 1 give only b; with limit 5 they give b and d.
            for(byte[] currentKey : keysInBytes) {
                if((startColumn == null || Bytes.compareTo(currentKey, startColumn) >=0)
                        && (stopColumn == null || Bytes.compareTo(currentKey, stopColumn) <= 0)
                        && limit > 0) {
                    keysFoundInTheRange.add(currentKey);
                    limit--;
                }
            }

            for(byte[] foundKey : keysFoundInTheRange) {
                result.put(foundKey, rowEntry.get(new AmpoolTableKey(foundKey)));
            }

        } catch (GemFireException ge) {
            logWriter.config("getPersisted New Exception");
            logWriter.error(ge.getStackTrace().toString());
            throw ge;
        }

        return result;
    }

    /**
     * Method to implement the fetching of values from the specified range of RowKeys
     * @param tableRegion {@link Region}
     * @param scan {@link Scan}
     * @return {@link Scanner}
     */
    public static Scanner scanPersisted(Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion,
                                        Scan scan) throws Exception {
        LogWriter logWriter = AmpoolClientCache.getInstance(null).getLogger();
        logWriter.config("AmpoolTableUtils::scanPersisted");

        long startTime = System.nanoTime();

        List<byte[]> rangeOfKeys = new ArrayList<>();

        try {
            // The scan function receives [startRow, stopRow] as its arguments.
            List<byte[]> inputList = new ArrayList<>();
            inputList.add(scan.getStartRow());
                inputList.add(scan.getStopRow());

            // TODO: Implement ScanFilter.
            if(scan.getFilter() != null) {
                logWriter.config("Scan Need to be Implemented with get Filter");
            }

            Function atsf = new AmpoolTableScanFunction();
            FunctionService.registerFunction(atsf);
            Execution members =  FunctionService.onRegion(tableRegion).withArgs(inputList);
            ResultCollector results = members.execute(atsf.getId());
            // Each member returns its own key list. The lists are joined and then sorted, so the
            // scanner sees keys in byte order across all members.
            List<List<byte[]>> listOfKeysFound = (List<List<byte[]>>) results.getResult();
            for (List<byte[]> eachList : listOfKeysFound) {
                rangeOfKeys.addAll(eachList);
            }
            Collections.sort(rangeOfKeys, new Bytes.ByteArrayComparator());

        } catch (GemFireException ge) {
            logWriter.config("scanPersisted Exception");
            logWriter.error(ge.getStackTrace().toString());
            throw ge;
        }

        logWriter.config("scanPersisted Finished in " +
                (System.nanoTime() - startTime) + " NanoSecond");

        // The scanner is built from the sorted key list and the region.
        return new AmpoolTableScanner(rangeOfKeys, tableRegion);
    }

    /**
     * Example: prefix "cdap", namespace "default" and dataset "purchases" give
     * "cdap_default.purchases".
     */
    public static String getTableName(CConfiguration cConf, DatasetContext datasetContext,
                                      DatasetSpecification spec) {
        StringBuffer sb = new StringBuffer(cConf.get("dataset.table.prefix"));
        sb.append("_");
        sb.append(datasetContext.getNamespaceId());
        sb.append(".");
        sb.append(spec.getName());

        return sb.toString();
    }
}
