/*
 * Configures this module as a NativeModule and keeps a fresh SettingStore filled from the same
 * entity in a static field; getInstance returns null before the first configure.
 */
package com.fenlefen.dwe;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class SystemSettings extends NativeModule {
  private static SettingStore base = null;

  public static SettingStore getInstance() {
    return base;
  }

  public void configure(ConfigContext pack, Entity e) throws EntityStoreException {
    // Assigned before super.configure, so children being configured already see the new store,
    // which is still empty.
    base = new SettingStore();
    super.configure(pack, e);
    base.configure(pack, e);
  }
}
