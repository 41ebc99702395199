package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.fileservice.client.FTPSSessionFactory;
import com.fenlefen.fileservice.client.FTPSessionFactory;
import com.fenlefen.fileservice.client.SFTPSessionFactory;
import com.fenlefen.fileservice.client.Session;
import com.fenlefen.fileservice.client.SesssionFactory;
import com.fenlefen.mime.Body;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Classes used to upload files to FTPS/FTP server.
 */
public class FTPUploadProcessor extends MessageProcessor {

	/**
	 *   filename: the name of the file on the FTP server.
	 *   
	 *   mandatory.
	 */
	protected Selector<String> filename;
	
	/**
	 *   directory: the directory on the FTP server in which the file resides.
	 *   
	 *   optional, if not set/empty will use the default directory for the user.
	 */
	protected Selector<String> directory;
	
	/**
	 * Factory that creates the sessions, chosen by the connection type.
	 */

	SesssionFactory sessionFactory = null;
	
	/**
	 * passive: indicates whether the FTP interaction should be in passive mode or active mode.
	 */
	Selector<Boolean> passive;
	
	/**
	 * Transfer/file type:  ascii or binary.
	 * 
	 * optional, ascii by default.
	 */
	Selector<String> fileType = new Selector<String>(Session.FileType.ASCII.toString(), String.class);
	
	
	/**
	 * File type: transfer file with temp name and update the name when the transfer is finished, boolean
	 * value.
	 * 
	 * optional, false by default.
	 */
	Selector<Boolean> useTmpName = new Selector<Boolean>("false", Boolean.class);

	

	/**
	 *   connectionType:  FTP, FTPS or SFTP
	 * 
	 *   optional, FTP by default
	 */
	Selector<String> connectionType = new Selector<String>(Session.FTPConnectionType.FTP.toString(), String.class);



	@Override
	public void filterDetached() {
		
	}
	
	

	/**
	 *  Reads the configuration and creates the session factory for the connection type.
	 */
	@Override
	public void filterAttached(ConfigContext context, Entity en) throws EntityStoreException {
		super.filterAttached(context, en);
		
		// connectionType is resolved against an empty dictionary when the filter is attached. It
		// must therefore be a literal FTP, FTPS or SFTP, or valueOf throws
		// IllegalArgumentException.
		connectionType = new Selector<String>(en.getStringValue("connectionType"), String.class);
		filename = new Selector<String>(en.getStringValue("filename"), String.class);
		// If there is no directory key, directory stays null and getSession leaves the user's
		// default directory in place.
		if(en.containsKey("directory")) {
			directory = new Selector<String>(en.getStringValue("directory"), String.class);
		}
		if(en.containsKey("useTmpName")) {
			useTmpName = new Selector<Boolean>(en.getStringValue("useTmpName"), Boolean.class);
		}
		// Plain FTP reads fileType and passive, while FTPS and SFTP read the ftpsFileType and
		// ftpsPassive keys instead.
		if(Session.FTPConnectionType.valueOf(connectionType.substitute(Dictionary.empty)) == Session.FTPConnectionType.FTP){			
			
			fileType = new Selector<String>(en.getStringValue("fileType"), String.class);
			passive = new Selector<Boolean>(en.getStringValue("passive"), Boolean.class);
		} else {
			fileType = new Selector<String>(en.getStringValue("ftpsFileType"), String.class);
			passive = new Selector<Boolean>(en.getStringValue("ftpsPassive"), Boolean.class);					
		}
		Trace.debug(Session.FTPConnectionType.valueOf(connectionType.substitute(Dictionary.empty)) + ": passive " + passive +", transfer " + fileType);
		
		switch (Session.FTPConnectionType.valueOf(connectionType.substitute(Dictionary.empty))) {
		case SFTP:
			sessionFactory = new SFTPSessionFactory();
			break;
		case FTP:
			sessionFactory = new FTPSessionFactory();
			break;
		case FTPS:
			sessionFactory = new FTPSSessionFactory();
			break;
		default:
			break;
		}
		sessionFactory.configure(context, en);
		
		
	}
	
	
	/**
	 * This will be invoked as a Message Processor.
	 * 
	 */
	@Override
	public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
		try {
			return invokeIOE(c,m);
		} catch (Exception ioe) {
			Trace.error("Error occurred uploading file to " + connectionType.toString() + " host '" + m.get("ftp.host") + "', on port '" + m.get("ftp.port") + "', user '" + m.get("ftp.user")  + "'. ", ioe);
			return false;

		}
	}
	
	
	/**
	 * 
	 * Obtain a connection to the specified FTP/S end-point.
	 * 
	 * @param c
	 * @param m
	 * @return
	 * @throws IOException
	 */
	protected Session getSession(Circuit c, Message m) throws IOException, MissingPropertyException {
		Session session = null;
		boolean successful = false;
		try {
			
			session = sessionFactory.connect(m);
			
			
			// The passive setting is ignored for sessions that do not support passive mode.
			if (session.supportsPassiveMode()) {
				if(passive.substitute(m)){ 
					session.setPassiveMode();
				}
				else
					session.setActiveMode();					
			}
	
			if(directory!=null) {
				try{
					String workingdir = directory.substitute(m);
					// A null or empty directory skips the change. For FTP a failed change only
					// returns false, so it is turned into an exception here.
					if(workingdir != null && !workingdir.isEmpty() && !session.changeWorkingDirectory(workingdir)) {
						// Verify that the cwd exists. 
						// For FTP, won't throw exception, just returns false so have to throw it here ourselves.
						throw new IllegalArgumentException("bad working directory '" + workingdir + "'");
					}
				} catch(Throwable e) {
					Trace.error("change working directory failed");
					// Any failure here, including the IllegalArgumentException above, reaches the
					// caller as an IOException.
					throw new IOException("change working directory failed",e);
				}
			}
			
			// Resolved per message, and valueOf needs exactly ASCII or BINARY.
			switch (Session.FileType.valueOf(fileType.substitute(m))) {
			case ASCII:
				session.setFileType(Session.FileType.ASCII);
				break;
			case BINARY:
				session.setFileType(Session.FileType.BINARY);
				break;		
			}			
			
			// Set only after every setup step succeeds, so any exception before this point,
			// checked or not, makes the finally block close the session. On success the caller
			// owns the session.
			successful = true;
			return session;
			
		} catch (IOException ioe) {
			Trace.error("Failed to connect to " + connectionType.toString() + " host '" + m.get("ftp.host") + "', on port '" + m.get("ftp.port") + "', user '" + m.get("ftp.user")  + "'. ", ioe);
			throw ioe;
		} catch (MissingPropertyException mpe) {
			Trace.error("Failed to connect to " + connectionType.toString() + " host " + m.get("ftp.host") + ", on port " + m.get("ftp.port") + ", user '" + m.get("ftp.user")  + "'. ", mpe);
			throw mpe;
		} finally {
			if((session != null) && !successful) {
				session.close();
			}
		}		
	}
	
	
	
	/**
	 * 
	 * Invoke the actual file upload.
	 * 
	 * @param c
	 * @param m
	 * @return
	 * @throws IOException
	 * @throws MissingPropertyException
	 */
	private boolean invokeIOE(Circuit c, Message m) throws IOException, MissingPropertyException {
		// Get a session
		Session session = null;
		try {
			session = getSession(c, m);
						
			Body b = (Body) m.get("content.body");
					
			String properName = filename.substitute(m);
					
			String uploadName = properName;
			
			// With a temp name, data.csv is written as data.csv.tmp and renamed only after the
			// transfer stream has been closed.
			if (useTmpName.substitute(m)) {
				uploadName = properName + ".tmp";
			}

			// SFTP sessions pull from the body's input stream, while FTP and FTPS hand back an
			// output stream that the body is written into.
			if (sessionFactory instanceof SFTPSessionFactory) {
				try(InputStream bodyIs = b.getInputStream(0)){
					if (bodyIs == null) {
						Trace.error(
								"Failed to get inputstream from content body");
						return false;
					}

					session.write(bodyIs, uploadName);
				}
			} else {
				try (OutputStream os = session.getOutputStream(uploadName)){
					if (os == null) {
						Trace.error("Failed to get outputstream from ftp server");
						return false;
					}
					b.write(os, Body.WRITE_NO_CTE);
				}
			}

			// useTmpName is substituted a second time here, so it is evaluated twice per message.
			if (useTmpName.substitute(m)) {
				session.rename(uploadName, properName);
			}

		} finally {
			// The session is closed on every path, including the early false returns and
			// exceptions.
			if (session != null) {
				session.close();
			}
		}
		return true;
	}


}
