package co.renvarel.cdap.data2.dataset2.lib.table.inmemory;

import co.renvarel.cdap.common.conf.CConfiguration;

/**
 * Stand-in for the host platform's table naming: prefix, namespace and name joined by '_'.
 */
public final class PrefixedNamespaces {
  private PrefixedNamespaces() {
  }

  public static String namespace(CConfiguration cConf, String namespace, String name) {
    return cConf.get("dataset.table.prefix") + "_" + namespace + "_" + name;
  }
}
