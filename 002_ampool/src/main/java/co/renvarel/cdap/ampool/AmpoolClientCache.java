package co.renvarel.cdap.ampool;

import com.gemstone.gemfire.cache.CacheClosedException;
import com.gemstone.gemfire.cache.client.ClientCache;
import com.gemstone.gemfire.cache.client.ClientCacheFactory;

/**
 * Ampool - Singleton that holds the reference to the client cache.
 * 
 * This class is responsible in creating ClientCache on a specified Server (Address, Port)
 * If the ClientCache is already there, it will return the instance of it.
 */
public class AmpoolClientCache
{
	/**
	 * Private constructor: the class is used only through the static getInstance().
	 */
	private AmpoolClientCache(){
	}

	private static ClientCache _clientCache = null;

	/**
	 * Get the Instance of the ClientCache.
	 */
	public static ClientCache getInstance(){
		if(null == _clientCache){
			int geodeServerPort = 40404;
			String geodeServerAddress = "10.77.36.73";

			try{
				// getAnyInstance throws CacheClosedException when no client cache is open in this
				// JVM, which is the cue to build one below.
				_clientCache = ClientCacheFactory.getAnyInstance();
			}catch(CacheClosedException e ){
				// Two pool servers are listed, so the pool can reach a server even when only one
				// is up.
				_clientCache = new ClientCacheFactory()
						.addPoolServer(geodeServerAddress, geodeServerPort)
						.addPoolServer("10.77.36.161", 40405)
						.set("deploy-working-dir", "/tmp")
						.set("cache-xml-file", "")
						.set("log-file", "/tmp/AmpoolClient.log")
						.create();
			}
		}
		return _clientCache;
	}
}
