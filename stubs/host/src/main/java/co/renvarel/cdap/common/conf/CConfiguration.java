package co.renvarel.cdap.common.conf;

import java.util.Properties;

/**
 * Stand-in for the host platform's configuration: the defaults below overlaid by every Java
 * system property.
 */
public class CConfiguration {
  private final Properties properties = new Properties();

  private CConfiguration() {
  }

  public static CConfiguration create() {
    CConfiguration cConf = new CConfiguration();
    cConf.properties.setProperty("dataset.table.prefix", "cdap");
    cConf.properties.putAll(System.getProperties());
    return cConf;
  }

  public String get(String name) {
    return properties.getProperty(name);
  }
}
