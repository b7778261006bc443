/*
 * Walks a list of row keys in order and turns each key into a Result read from the region at the
 * moment it is reached. AmpoolTableUtils.scanPersisted supplies the keys already sorted, so rows
 * come back in key order. The constructor keeps the given list itself rather than a copy.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.table.Result;
import co.renvarel.cdap.api.dataset.table.Row;
import co.renvarel.cdap.api.dataset.table.Scanner;

import com.ampool.cdap.functions.AmpoolTableKey;
import com.gemstone.gemfire.cache.Region;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * Ampool - A Implementation of Interface co.renvarel.cdap.api.dataset.table.Scanner
 * 
 * This class is responsible to return results (Dataset) from Scanning the table
 */
public class AmpoolTableScanner implements Scanner
{
	
	private List<byte[]> inputKeysList;
	private int currentIndex;
	private Region<AmpoolTableKey,Map<AmpoolTableKey,byte[]>> table;
	
	/**
	 * Returns null once currentIndex reaches the list size, and on the first call for an empty
	 * list.
	 */
	@Nullable
	public Row next()
	{
		if(inputKeysList.size()==0){
			return null;
		}
		if(currentIndex == inputKeysList.size()){
			return null;
		}
		System.out.println("Size of InputKeyList =  "+inputKeysList.size());
		AmpoolTableKey key = new AmpoolTableKey(inputKeysList.get(currentIndex));
		currentIndex++;
		Map<AmpoolTableKey, byte[]> rowMap = table.get(key);
		// A row gone since its key was listed is skipped.
		if(rowMap == null)
			return next();
		// Columns are ordered by byte comparison, and entries with null values are left out.
		Map<byte[], byte[]> columns = new TreeMap<>(Bytes.BYTES_COMPARATOR);
		for (Map.Entry<AmpoolTableKey, byte[]> v : rowMap.entrySet()) {
			if(v.getValue()!=null)
				columns.put(v.getKey().getKeyBytes(), v.getValue());
		}
		
		return new Result (key.getKeyBytes(), columns);
	}
	
	/**
	 * Nothing is held open, so closing does nothing.
	 */
	public void close()
	{
	}
	
	public AmpoolTableScanner(List<byte[]> inputKeysList, Region table){
		this.inputKeysList = inputKeysList;
		this.currentIndex = 0;
		this.table = table;
	}
}
