package com.fenlefen.fileservice.client;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.IOException;

/**
 * FTP over TLS: explicit (AUTH TLS on the FTP port) unless the entity's ftpsImplicit is set;
 * the data connections are encrypted too.
 */
public class FTPSSessionFactory extends FTPSessionFactory {
  private boolean implicit;

  @Override
  public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
    super.configure(ctx, entity);
    implicit = entity.getBooleanValue("ftpsImplicit");
  }

  @Override
  protected FTPClient createClient() {
    return new FTPSClient(implicit);
  }

  @Override
  protected void loggedIn(FTPClient client) throws IOException {
    ((FTPSClient) client).execPBSZ(0);
    ((FTPSClient) client).execPROT("P");
  }
}
