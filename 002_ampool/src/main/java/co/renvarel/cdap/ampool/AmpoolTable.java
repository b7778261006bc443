/*
 * Stores a buffering table's rows in a GemFire region, where each entry maps a row key to a map of
 * column keys and value bytes. The base class buffers changes and calls persist, undo,
 * getPersisted and scanPersisted, and each of these hands the region to AmpoolTableUtils. The only
 * state shared between calls is rowsBeforePersist: persist fills it and undo reads it, so undo
 * restores what the latest persist replaced.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.data.schema.Schema;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.api.dataset.table.ConflictDetection;
import co.renvarel.cdap.api.dataset.table.Scan;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.BufferingTable;
import co.renvarel.cdap.data2.dataset2.lib.table.Update;
import co.renvarel.cdap.data2.dataset2.lib.table.inmemory.PrefixedNamespaces;

import com.ampool.cdap.functions.AmpoolTableKey;
import com.gemstone.gemfire.cache.Region;

import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;

import javax.annotation.Nullable;

public class AmpoolTable extends BufferingTable {
	
	/**
	 * Only the constructor taking a dataset spec sets this; with the other constructors it stays
	 * null.
	 */
	private Region<AmpoolTableKey, Map<AmpoolTableKey,byte[]>> tableRegion = null;
	
	/**
	 * The rows of the last persist as they were stored before it, for undo to restore.
	 */
	private Map<AmpoolTableKey, Map<AmpoolTableKey,byte[]>> rowsBeforePersist = null;
	
	public AmpoolTable(DatasetContext datasetContext, DatasetSpecification spec, CConfiguration cConf) throws IOException
	{
		super(PrefixedNamespaces.namespace(cConf, datasetContext.getNamespaceId(), spec.getName()),
					ConflictDetection.valueOf(spec.getProperty("conflict.level", ConflictDetection.ROW.name())),
					AmpoolTableAdmin.supportsReadlessIncrements(spec),
					spec.getProperty("schema") == null ? null : Schema.parseJson(spec.getProperty("schema")),
					spec.getProperty("schema.row.field"));
		// Runs after super so that getTableName already returns the namespaced name; the region is
		// created on the servers when the client cache does not have it yet.
		tableRegion = AmpoolTableUtils.createOrGetTable(getTableName());
	}
	
	public AmpoolTable(String name) {
		super(name);
	}
	
	public AmpoolTable(String name,ConflictDetection level) {
		super(name,level);
	}
	
	public AmpoolTable(String name,ConflictDetection level,
			boolean enableReadlessIncrements, @Nullable Schema schema,
			@Nullable String rowFieldName) {		
		super(name,level,enableReadlessIncrements,schema,rowFieldName);
	}
	
	@Override
	public String getTableName() {
		return super.getTableName();
	}
	
	/* (non-Javadoc)
	 * @see co.renvarel.cdap.data2.dataset2.lib.table.BufferingTable#persist(java.util.NavigableMap)
	 */
	@Override
	protected void persist(NavigableMap<byte[], NavigableMap<byte[], Update>> buff) throws Exception {
		// Each call replaces the earlier snapshot, so only the latest persist can be undone.
		rowsBeforePersist = AmpoolTableUtils.persists(tableRegion, buff);
	}
	
	/* (non-Javadoc)
	 * @see co.renvarel.cdap.data2.dataset2.lib.table.BufferingTable#undo(java.util.NavigableMap)
	 */
	 @Override
	 protected void undo(NavigableMap<byte[], NavigableMap<byte[], Update>> persisted) throws Exception {
		 // Every undone column gets back its pre-persist value, or is removed if it had none.
		 AmpoolTableUtils.undo(tableRegion, persisted, rowsBeforePersist);
	}
	 
	/* (non-Javadoc)
	 * @see co.renvarel.cdap.data2.dataset2.lib.table.BufferingTable#getPersisted(byte[], byte[][])
	 */
	@Override
	protected NavigableMap<byte[], byte[]> getPersisted(byte[] row, @Nullable byte[][] columns) throws Exception {
		return AmpoolTableUtils.getPersisted(tableRegion, row, columns);
	}
	
	@Override
	protected NavigableMap<byte[], byte[]> getPersisted(byte[] row, byte[] startColumn, byte[] stopColumn, int limit) throws Exception {
		// Both column bounds are inclusive and a null bound is open; at most limit columns are
		// returned, taken in bytewise column order.
		return AmpoolTableUtils.getPersisted(tableRegion, row, startColumn, stopColumn, limit);
	}
	
	/* (non-Javadoc)
	 * @see co.renvarel.cdap.data2.dataset2.lib.table.BufferingTable#scanPersisted(co.renvarel.cdap.api.dataset.table.Scan)
	 */
	@Override
	protected Scanner scanPersisted(Scan scan) throws Exception {
		// Keys between the scan's start and stop rows are sorted bytewise, and the scanner fetches
		// each row only when it reaches it.
		return AmpoolTableUtils.scanPersisted(tableRegion, scan);
	}
}
