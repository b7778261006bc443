/*
 * Implements the dataset admin contract by failing every lifecycle call with an IOException that
 * names the call. It also offers a static check that AmpoolTable's constructor uses to decide on
 * readless increments.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.dataset.DatasetAdmin;
import co.renvarel.cdap.api.dataset.DatasetSpecification;

import java.io.IOException;

/**
 * Ampool - Dataset Admin implementation for the AmpoolTableModule
 * 
 * None of the admin operations are supported; each one throws an IOException.
 */
public class AmpoolTableAdmin implements DatasetAdmin
{

	public boolean exists() throws IOException
	{
		throw new IOException("AmpoolTableAdmin::exists");
	}

	public void create() throws IOException
	{
		throw new IOException("AmpoolTableAdmin::create");
	}

	public void drop() throws IOException
	{
		throw new IOException("AmpoolTableAdmin::drop");
	}

	public void truncate() throws IOException
	{
		throw new IOException("AmpoolTableAdmin::truncate");
	}

	public void upgrade() throws IOException
	{
		throw new IOException("AmpoolTableAdmin::upgrade");
	}

	public void close() throws IOException
	{
		throw new IOException("AmpoolTableAdmin::close");
	}
	
	/**
	 * True only when dataset.table.readless.increment is "true" in any letter case; an absent
	 * property gives false.
	 */
	public static boolean supportsReadlessIncrements(DatasetSpecification spec) {
		return "true".equalsIgnoreCase(spec.getProperty("dataset.table.readless.increment"));
	}
}
