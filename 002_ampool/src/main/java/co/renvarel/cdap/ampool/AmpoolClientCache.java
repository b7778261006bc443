package co.renvarel.cdap.ampool;

import co.renvarel.cdap.common.conf.CConfiguration;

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
		return getInstance(null);
	}

	/**
	 * Get the Instance of the ClientCache. The pool servers come from the setting
	 * ampool.server.address.port (host:port[,host:port]), read from CConfiguration.create() when
	 * cConf is null.
	 */
	public static ClientCache getInstance(CConfiguration cConf){
		if(null == _clientCache){
			try{
				// getAnyInstance throws CacheClosedException when no client cache is open in this
				// JVM, which is the cue to build one below.
				_clientCache = ClientCacheFactory.getAnyInstance();
			}catch(CacheClosedException e ){
				// Every listed pool server is added, so the pool can reach a server even when only
				// one is up.
				ClientCacheFactory factory = new ClientCacheFactory();
				for(String server : (null == cConf ? CConfiguration.create() : cConf).get("ampool.server.address.port").split(",")){
					String[] serverAndPort = server.split(":");
					factory.addPoolServer(serverAndPort[0], Integer.parseInt(serverAndPort[1]));
				}
				_clientCache = factory
						.set("deploy-working-dir", "/tmp")
						.set("cache-xml-file", "")
						.set("log-file", "/tmp/AmpoolClient.log")
						.create();
			}
		}
		return _clientCache;
	}
}
