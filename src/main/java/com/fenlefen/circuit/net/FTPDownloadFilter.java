/*
 * Configures an FTP download filter by reusing the upload filter's setup, changing only the
 * declared message properties and naming the download panel and processor classes.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;

public class FTPDownloadFilter extends FTPUploadFilter
{
  /**
   * Declares the body and the file name as the message properties this filter generates.
   */
  protected void setDefaultPropertyDefs()
  {
    this.genProps.add(new PropDef("content.body", Body.class));
    this.genProps.add(new PropDef("ftp.file.name", String.class));
  }
  
  public void configure(ConfigContext ctx, Entity e) throws EntityStoreException
  {
    super.configure(ctx, e);
  }
  
  public Class getConfigPanelClass() throws ClassNotFoundException
  {
    // The class is loaded by name at call time and throws ClassNotFoundException if it is not on
    // the classpath.
    return Class.forName("com.fenlefen.client.manager.filter.net.FTPDownloadGUIFilter");
  }
  
  public Class getMessageProcessorClass() throws ClassNotFoundException
  {
    return Class.forName("com.fenlefen.circuit.net.FTPDownloadProcessor");
  }
}
