package com.fenlefen.common;

import java.io.File;

public class Config {
  /**
   * The user configuration folder (ehcache.xml, and the disk store in its "tmp" folder): the
   * system property fenlefen.userconf, by default "conf".
   */
  public static File getUserConf() {
    return new File(System.getProperty("fenlefen.userconf", "conf"));
  }
}
