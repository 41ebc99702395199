package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.FileUtil;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.fileservice.client.Session;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * This class downloads files from FTPS/FTP servers.
 */
public class FTPDownloadProcessor extends FTPUploadProcessor {

	@Override
	public void filterDetached() {
		
	}

	@Override
	public void filterAttached(ConfigContext context, Entity en) throws EntityStoreException {
		super.filterAttached(context, en);
	}
	
	
	/**
	 * This will be invoked as a Message Processor.
	 * 
	 */
	@Override
	public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
		// Every exception from the download is caught and logged with the host, port and user read
		// from the message, and the filter then returns false instead of aborting the circuit.
		try {
			return invokeIOE(c,m);
		} catch (Exception ioe) {
			Trace.error("Error occurred downloading file from " + connectionType.toString() + " host '" + m.get("ftp.host") + "', on port '" + m.get("ftp.port") + "', user '" + m.get("ftp.user")  + "'. ", ioe);
			return false;

		}
	}
	


	
	/**
	 * 
	 * Invoke the actual file download.
	 * 
	 * @param c
	 * @param m
	 * @return
	 * @throws IOException
	 * @throws MissingPropertyException
	 */
	private boolean invokeIOE(Circuit c, Message m) throws IOException, MissingPropertyException {
		// Get a session
		Session session = getSession(c, m);
		
		// Until the new body owns the session, any failure here closes it.
		boolean successful = false;
		try {
			String fileName =  filename.substitute(m);
		
			// If the file is missing or the existence check throws, the session has already been
			// closed, so nothing is left open here.
			if(!verifyFilePresentOnServer(session,fileName)) {
				return false;
			}
		
			// Only set once the file is known to exist on the server.
			m.put("ftp.file.name",  fileName);
		
			// force the body content-type to be correct... set it correctly
			String extension = FileUtil.getExtension(fileName);
			// The MIME lookup is keyed with a leading dot, so a name like report.csv is looked up as
			// .csv.
			extension = "." + extension;
			// Content type precedence: the extension's MIME type, then the existing body's type, then
			// an http.headers Content-type header, then Body.CT_DEFAULT.
			ContentType ct = Body.CT_DEFAULT;
			Trace.debug("looking up mime type for the extension: " + extension);
			String mimeType = Service.getInstance().fileExtensionToMimeType(extension);
		
			if(mimeType != null) {
				ct = new ContentType(ContentType.Authority.MIME,mimeType);
				Trace.debug("Setting content-type on file to: " + ct.getType());
			} else {
				Body b = (Body) m.get("content.body");
				if(b != null) {
					// use the content type of the incoming body.
					ct = b.getContentType();
					Trace.debug("Using existing body content-type: " + ct.getType());
				} else {
					// check to see if an existing http content type header is set
					HeaderSet msgHeaders = (HeaderSet)m.get("http.headers");
					if(msgHeaders != null){
						String contentType = msgHeaders.getHeader("Content-type");
						if(contentType != null){						
							ct = new ContentType(ContentType.Authority.MIME,contentType);
							Trace.debug("Using existing http header content-type of: " + contentType);
						}
					}
				}			
			}
		
			HeaderSet newBodyHeaders = new HeaderSet();
			newBodyHeaders.addHeader("Content-Type",ct);
			if(Trace.isDebugEnabled()) {
				Trace.debug("set the content type of downloaded body to be: " + ct);
			}
			// The session must stay open after this method returns, because the body streams from it.
			// It is closed only when whoever consumes the body closes this stream.
			InputStream in = new FilterInputStream(session.get(fileName)){			
				@Override
				public void close() throws IOException {
					// The stream is closed before the session it reads from, and the session is
					// closed even when that fails.
					try {
						super.close();
					} finally {
						// Have to make sure that the session is closed too.  We need 
						// the input stream to remain open.  So close it only when
						// the input stream is closed.
						session.close();
					}
				}			
			};
		
			// put the message body back.
			m.put("content.body", Body.create(newBodyHeaders, ct, new InputStreamContentSource(in)));	
		
			successful = true;
			return true;
		} finally {
			if (!successful) {
				session.close();
			}
		}
	}
	
	/**
	 * 
	 * Verify that the file we are interested in exists on the FTP server
	 * 
	 * @param session
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	private boolean verifyFilePresentOnServer(Session session, String fileName) throws IOException {
		// The successful flag stays false if the file is missing or fileExists throws, so the
		// finally block closes the session. On success the session is kept open for the download.
		boolean successful = false;
		try {		
			if(session.fileExists(fileName)){		
				if(Trace.isDebugEnabled()) {
					Trace.debug("Verified that file '" + fileName + "' exists on FTP server"); 
				}
				successful = true;
				return true;
			} else {
				Trace.error("Cannot download '" + fileName + "': file not present on FTP server");
				return false;
			}
		} finally {
			// if something goes wrong closed the open ftp session.
			if(!successful && ((session) != null)) {
				session.close();
			}
		}
	}	

}
