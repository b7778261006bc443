package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.table.Scan;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.data2.dataset2.lib.table.Update;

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
 * Ampool - Class that Performs PUT, GET, SCAN operation to the AmpoolTable
 */
public class AmpoolTableUtils {
	
	/**
	 * Shared lock that serializes server-side table creation and local region creation within this
	 * JVM.
	 */
	public final static Object tableLock = new Object();  
	
	/**
	 * Create or Get the Table region; If the Table does not exists, this function creates one
	 * 
	 * @param tableName
	 * 		the name of the table
	 * @return {@code Region <AmpoolTableKey, Map<AmpoolTableKey, byte[]>>}
	 * 		the region reference pointing to the table
	 * 
	 */
	public static Region <AmpoolTableKey, Map<AmpoolTableKey, byte[]>> createOrGetTable(String tableName)
	{
		LogWriter logWriter = AmpoolClientCache.getInstance().getLogger();
		logWriter.config("AmpoolTableUtils::createOrGetTable");
		// getRegion returns null when no local region of that name exists yet.
		Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> table = AmpoolClientCache.getInstance().getRegion(tableName);
		
		if( table == null ){
			try{
				
				Function atcf = new AmpoolTableCreationFunction();
				// Registering the function lets it be executed by its id below.
				FunctionService.registerFunction(atcf);
				synchronized(tableLock){
					// Runs the creation function on the default pool's servers with the table
					// name. getResult waits for it to finish before the local region is created.
					Execution members = FunctionService.onServers(AmpoolClientCache.getInstance().getDefaultPool()).withArgs(tableName);
					members.execute(atcf.getId()).getResult();
					
					// CACHING_PROXY keeps a local copy of the entries it reads or writes and sends
					// misses to the servers.
					ClientRegionFactory<AmpoolTableKey, Map<AmpoolTableKey,byte[]>> crf = AmpoolClientCache.getInstance().createClientRegionFactory(ClientRegionShortcut.CACHING_PROXY);
					table = crf.create(tableName);
					
				}
			}catch (RegionExistsException re) {
				// Another caller created the local region between the null check and create, so
				// the existing region is reused.
				logWriter.config("AmpoolTableUtils::createOrGetTable Region Already Exists");
				table = AmpoolClientCache.getInstance().getRegion(tableName);
				
			} catch (GemFireException ge) {
				logWriter.config("AmpoolTableUtils::createOrGetTable GemFireException Occured");
				logWriter.error(ge.getStackTrace().toString());
				throw ge;
			}catch (Exception e) {
				logWriter.config("AmpoolTableUtils::createOrGetTable Exception Occured");
				logWriter.error(e.getStackTrace().toString());
				throw e;
			}
		}
		return table;
	}
	
	/**
	 * Get all the column value for given rowkey, and associated column name (if the columnName is passed)
	 * 
	 * If Map value is found in the Local Client (Cache) then this function fetches the result, else it will fetch 
	 * the value from the server 
	 * 
	 * @param tableRegion 
	 * 		the name of the table {@code Region <AmpoolTableKey, Map<AmpoolTableKey, byte[]>>}
	 * @param row
	 * 		the rowkey whose values needs to be fetched
	 * @param columns
	 * 		the column named the value of which needs to be fetched
	 * @return {@code NavigableMap <byte[], byte[]>}
	 * 
	 */
	private static NavigableMap<byte[], byte[]> getPersistedFromLocalClientCache
	(Region <AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion, 
			byte[] row, 
			@Nullable byte[][] columns)
	
	{
		LogWriter logWriter = AmpoolClientCache.getInstance().getLogger();
		logWriter.config("AmpoolTableUtils::getPersistedFromLocalClientCache");
		long startTime = System.nanoTime();
		
		NavigableMap<byte[], byte[]> result = Maps.newTreeMap(Bytes.BYTES_COMPARATOR);
		try {
			// On a caching proxy, get serves the local copy when present, otherwise it fetches
			// from the server.
			Map<AmpoolTableKey, byte[]> rowEntry = tableRegion.get(new AmpoolTableKey(row));
			if ( rowEntry != null )
			{
				
				// A null column list means all columns; columns whose value is null are skipped.
				if( columns == null )
				{
					 for (Map.Entry<AmpoolTableKey, byte[]> column : rowEntry.entrySet()) {
							if(column.getValue()!=null)
								result.put(column.getKey().getKeyBytes(),column.getValue() );
						}					
				}
				else
				{
					// With named columns, each requested column gets an entry, with a null value
					// when the row lacks it.
					for ( byte[] col : columns )
					{
						byte[] columnValue =  rowEntry.get(new AmpoolTableKey(col));
						result.put(col, columnValue);
					}
				}
			}
		}catch (GemFireException ge) {
			logWriter.config("getPersistedFromLocalClientCache::persists Exception");
			logWriter.config(ge.getStackTrace().toString());
			throw ge;
		}
		
		logWriter.config("getPersistedFromLocalClientCache Finished in " + (System.nanoTime() - startTime) + " NanoSecond");
		return result;
	}
	
	/**
	 * Get all the column value for given rowkey, and associated column name (if the columnName is passed)
	 * 
	 * If Map value is not found in the Local Client (Cache) then this function fetches the result from the server 
	 * 
	 * @param tableRegion 
	 * 		the name of the table {@code Region <AmpoolTableKey, Map<AmpoolTableKey, byte[]>>}
	 * @param row
	 * 		the rowkey whose values needs to be fetched
	 * @param columns
	 * 		the column named the value of which needs to be fetched
	 * @return {@code NavigableMap <byte[], byte[]>}
	 * 
	 */
	private static NavigableMap<byte[], byte[]> getPersistedFromServerCache
	(Region <AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion, byte[] row, @Nullable byte[][] columns)
	{
		LogWriter logWriter = AmpoolClientCache.getInstance().getLogger();
		long startTime = System.nanoTime();
		logWriter.config("AmpoolTableUtils::getPersistedFromServerCache");

		NavigableMap<byte[], byte[]> result = Maps.newTreeMap(Bytes.BYTES_COMPARATOR);
		
		try {
				if(columns == null) 
				{
					Map<AmpoolTableKey,byte[]> rowMap = tableRegion.get(new AmpoolTableKey(row));
					if ( rowMap == null ) {
						logWriter.config("getPersistedFromServerCache -> Nothing found for the key");
					}
					else {
						 for (Map.Entry<AmpoolTableKey, byte[]> column : rowMap.entrySet()) {
								if(column.getValue()!=null)
									result.put(column.getKey().getKeyBytes(),column.getValue() );
							}

					}
				}
				else
				{
					// first element is the row key, the rest are the requested columns
					List<byte[]> inputList = new ArrayList<>();
					inputList.add(row);
					
					for (byte[] col : columns)
						inputList.add(col);
					
					Function atmcgf = new AmpoolTableMultiColumnGetFunction();
					FunctionService.registerFunction(atmcgf);
					Execution members = FunctionService.onRegion(tableRegion).withArgs(inputList);
					// getResult waits for every member on the region; each member contributes one
					// list of values.
					List <List <byte[]>> listOfColumnValues = (List<List<byte[]>>) members.execute(atmcgf.getId()).getResult();
					for (List <byte[]> eachList : listOfColumnValues) {
						if (!eachList.isEmpty()) {
							for ( int idx = 0; idx < eachList.size(); idx++ ) {
								// Value idx lines up with column idx+1 of inputList. For example,
								// columns [a, b] give inputList [row, a, b] and results [va, vb].
								// Non-empty lists from different members write the same keys, so a
								// later list overwrites an earlier one.
								result.put(inputList.get(idx+1), eachList.get(idx));
							}
						}
					}
				}
		}catch (GemFireException ge) {
			logWriter.config("getPersistedFromServerCache Exception");
			logWriter.error(ge.getStackTrace().toString());
			throw ge;
		}
		logWriter.config("getPersistedFromServerCache Finished in " + (System.nanoTime() - startTime)+" NanoSecond");
		return result;
	}
	
	/**
	 * Get all the column value for given rowkey, and associated column name (if the columnName is passed)
	 * 
	 * This function is responsible to check if the Map for the given rowKey is already present in the Local Client (Cache)
	 * or not. If not found Map<> it will pass the request to the next layer to fetch the row from server
	 * 
	 * @param tableRegion 
	 * 		the name of the table {@code Region <AmpoolTableKey, Map<AmpoolTableKey, byte[]>>}
	 * @param row
	 * 		the rowkey whose values needs to be fetched
	 * @param columns
	 * 		the column named the value of which needs to be fetched
	 * @return {@code NavigableMap <byte[], byte[]>}
	 * 
	 */
	public static NavigableMap<byte[], byte[]> getPersisted
	(Region <AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion, byte[] row, @Nullable byte[][] columns)
	throws Exception
	{
		LogWriter logWriter = AmpoolClientCache.getInstance().getLogger();
		
		logWriter.config("AmpoolTableUtils::getPersisted");
		NavigableMap<byte[], byte[]> result = null;
		try{
			
			// containsKey checks only the local cache. A row not cached locally therefore goes
			// through the server path, where a named-column read runs a function instead of a get.
			if (tableRegion.containsKey(new AmpoolTableKey(row)))
				result = getPersistedFromLocalClientCache(tableRegion, row, columns);
			else
				result = getPersistedFromServerCache(tableRegion, row, columns);
		}catch (GemFireException ge) {
			logWriter.config("getPersisted Exception");
			logWriter.error(ge.getStackTrace().toString());
			throw ge;
		}
		
		return result;
	}
	  
	/**
	 * Logs every column of a row at config level, with keys and values as byte arrays.
	 */
	private static void logGeodeValue(String operation, byte[] key, Map<AmpoolTableKey, byte[]> geodeValue){
		LogWriter logWriter = AmpoolClientCache.getInstance().getLogger();
		StringBuilder keyValueString = new StringBuilder();
		
		logWriter.config("Operation = "+operation);
		keyValueString.append("[ ").append(Arrays.toString(key)).append(" ] =>").append("\n");
		
		for(Map.Entry<AmpoolTableKey, byte[]> v : geodeValue.entrySet()){
			keyValueString.append("\t").append("[ ").append(Arrays.toString( v.getKey().getKeyBytes() ));
			keyValueString.append(" ==> ");
			keyValueString.append(Arrays.toString( v.getValue() )).append(" ]").append("\n");
		}
		logWriter.config("PUT Operation "+keyValueString.toString());
	}
	/**
	 * Returns each buffered row as it was stored before this persist, which undo puts back.
	 */
	public static Map<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> persists( Region <AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion, NavigableMap<byte[], NavigableMap<byte[], Update>> buff )
	throws Exception
	{
		long startTime=System.nanoTime();
		LogWriter logWriter = AmpoolClientCache.getInstance().getLogger();
		Map<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> storedRows = new HashMap<>();
		
		logWriter.config("AmpoolTableUtils::persists");
		try{
			for ( Map.Entry<byte[], NavigableMap<byte[], Update>> eachRow : buff.entrySet() )
			{
				byte[] geodeKey = eachRow.getKey();
				// The stored row is read first, so its columns missing from this buffer are kept
				// when the put below replaces the whole stored row.
				Map<AmpoolTableKey, byte[]> geodeValue = tableRegion.get(new AmpoolTableKey(geodeKey));
				if(geodeValue == null)
					geodeValue = new HashMap<>();
				storedRows.put(new AmpoolTableKey(geodeKey), new HashMap<>(geodeValue));
			
				for(Map.Entry<byte[], Update> v : eachRow.getValue().entrySet()){
					geodeValue.put(new AmpoolTableKey(v.getKey()), v.getValue().getBytes());
				}
				logGeodeValue("PUT",geodeKey,geodeValue);
				// One region put per row; rows are not batched.
				tableRegion.put( new AmpoolTableKey(geodeKey),  geodeValue );
				
			}
		}catch (GemFireException ge) {
			logWriter.config("persists Exception");
			logWriter.error(ge.getStackTrace().toString());
			throw ge;
		}
		long stopTime = System.nanoTime();
		
		long timeElaspaced = stopTime - startTime;
		logWriter.config("persists Finished in " + timeElaspaced +" NanoSecond");
		return storedRows;
	}
	
	
	public static void undo( Region <AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion, NavigableMap<byte[], NavigableMap<byte[], Update>> persisted,
			Map<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> storedRows )
	throws Exception
	{
		LogWriter logWriter = AmpoolClientCache.getInstance().getLogger();
		
		logWriter.config("AmpoolTableUtils :: undo");
		try{
			for ( Map.Entry<byte[], NavigableMap<byte[], Update>> row : persisted.entrySet() )
			{
				AmpoolTableKey currentKey = new AmpoolTableKey(row.getKey());
				// The stored row is read back, the undone columns get back the values they had
				// before the persist, and the row is written back. Rows not found in the region are
				// skipped.
				Map<AmpoolTableKey, byte[]>rowFromAmpoolTable = tableRegion.get(currentKey);
				
				if(rowFromAmpoolTable != null){
					 for ( Map.Entry<byte[], Update> column : row.getValue().entrySet() ) {
						 // A column that had no earlier value is removed.
						 AmpoolTableKey columnKey = new AmpoolTableKey(column.getKey());
						 byte[] earlierValue = storedRows.get(currentKey).get(columnKey);
						 if(earlierValue == null)
							 rowFromAmpoolTable.remove(columnKey);
						 else
							 rowFromAmpoolTable.put(columnKey, earlierValue);
					}
					 logGeodeValue("PUT", currentKey.getKeyBytes(), rowFromAmpoolTable);
					 tableRegion.put(currentKey, rowFromAmpoolTable );
				}
			}
			return;
		}catch (GemFireException ge) {
			AmpoolClientCache.getInstance().getLogger().config("undo Exception");
			AmpoolClientCache.getInstance().getLogger().error(ge.getStackTrace().toString());
			throw ge;
		}
	}
	
	public static NavigableMap<byte[], byte[]> getPersisted
	(Region<AmpoolTableKey,Map<AmpoolTableKey,byte[]>> tableRegion, byte[] row, byte[] startColumn, byte[] stopColumn, int limit)
	{
		LogWriter logWriter = AmpoolClientCache.getInstance().getLogger();
		logWriter.config("AmpoolTableUtils::getPersisted New");
		NavigableMap<byte[], byte[]> result = Maps.newTreeMap(Bytes.BYTES_COMPARATOR);
		try{
			Map<AmpoolTableKey, byte[]> rowEntry = tableRegion.get(new AmpoolTableKey(row));
			if(rowEntry == null)
				return result;
			Set<AmpoolTableKey> keys = rowEntry.keySet();
			List<byte[]> keysInBytes = new ArrayList<>();
			
			for (AmpoolTableKey currentKey: keys) {
				keysInBytes.add(currentKey.getKeyBytes());
			}
			List<byte[]> keysFoundInTheRange = new ArrayList<>();
			
			// Sorting by byte order makes the limit keep the lowest column keys in the range.
			Collections.sort(keysInBytes, new Bytes.ByteArrayComparator());
			
			for (byte[] currentKey: keysInBytes) {
				// Both bounds are inclusive, and a null bound is open. For example, columns a, b, c, d
				// with start b, stop c and limit 1 yield only b. A limit of 0 or less yields an empty map.
				if( (startColumn == null || Bytes.compareTo(currentKey, startColumn) >= 0) && (stopColumn == null || Bytes.compareTo(currentKey, stopColumn) <= 0) && limit > 0 ){
					keysFoundInTheRange.add(currentKey);
					limit--;
				}
			}
			for (byte[] foundKey : keysFoundInTheRange) {
				result.put(foundKey, rowEntry.get(new AmpoolTableKey(foundKey)));
			}
		}catch (GemFireException ge) {
			logWriter.config("getPersisted New Exception");
			logWriter.error(ge.getStackTrace().toString());
			throw ge;
		}
		return result;
	}
	
	/**
	 * Scan the table for the row keys between the start row and the stop row of the given scan
	 * 
	 * The matching keys are collected from the servers, sorted, and handed to a scanner that
	 * fetches each row as it is read.
	 * 
	 * @param tableRegion 
	 * 		the name of the table {@code Region <AmpoolTableKey, Map<AmpoolTableKey, byte[]>>}
	 * @param scan
	 * 		the scan holding the start row and stop row of the required range
	 * @return {@code Scanner}
	 * 
	 */
	public static Scanner scanPersisted(Region<AmpoolTableKey,Map<AmpoolTableKey,byte[]>> tableRegion, Scan scan) throws Exception
	{
		LogWriter logWriter = AmpoolClientCache.getInstance().getLogger();
		
		logWriter.config("AmpoolTableUtils::scanPersisted");
		long startTime=System.nanoTime();
		List<byte[]> rangeOfKeys = new ArrayList<>();
		try{
			List<byte[]> inputList = new ArrayList<>();
			
			// The start and stop rows are the function arguments, in that order.
			inputList.add(scan.getStartRow());
			inputList.add(scan.getStopRow());
			
			// The filter is only logged; rows are not filtered by it.
			if(scan.getFilter() != null)
				logWriter.config("Scan Need to be Implemented with get Filter");
			
			Function atsf = new AmpoolTableScanFunction();
			FunctionService.registerFunction(atsf);
			Execution members = FunctionService.onRegion(tableRegion).withArgs(inputList);
			// Each member returns its own list of matching keys. They are merged and sorted so
			// rows come back in byte order across servers.
			List<List<byte[]>> listOfKeysFound = (List<List<byte[]>>) members.execute(atsf.getId()).getResult();
			
			 for (List <byte[]> eachList : listOfKeysFound) {
				 rangeOfKeys.addAll(eachList);
			}
			Collections.sort(rangeOfKeys, new Bytes.ByteArrayComparator());
		}catch (GemFireException ge) {
			logWriter.config("scanPersisted Exception");
			logWriter.error(ge.getStackTrace().toString());
			throw ge;
		}
		logWriter.config("scanPersisted Finished in " + (System.nanoTime() - startTime) +" NanoSecond");
 		// Only keys are gathered here; the scanner fetches each row with its own region get.
 		return new AmpoolTableScanner(rangeOfKeys, tableRegion);
		}
	}
