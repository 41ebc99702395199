/*
 * Parses XML into DOM documents, reusing one namespace-aware DocumentBuilder per thread. Every
 * parse error becomes an exception.
 */
package com.fenlefen.common.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Namespace-aware DOM parsing with one parser per thread.
 */
public class XmlParserCache
{
	/**
	 * Warnings are ignored; errors and fatal errors are rethrown, so the parse stops at the first
	 * one.
	 */
	private static final ErrorHandler THROWING = new ErrorHandler()
	{
		public void warning(SAXParseException e)
		{
		}

		public void error(SAXParseException e) throws SAXException
		{
			throw e;
		}

		public void fatalError(SAXParseException e) throws SAXException
		{
			throw e;
		}
	};

	/**
	 * Each thread builds its own parser on first use, because a DocumentBuilder must not be shared
	 * between threads. A configuration failure surfaces as IllegalStateException from that first
	 * get.
	 */
	private static final ThreadLocal<DocumentBuilder> BUILDERS = new ThreadLocal<DocumentBuilder>()
	{
		protected DocumentBuilder initialValue()
		{
			try
			{
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				return f.newDocumentBuilder();
			}
			catch (ParserConfigurationException e)
			{
				throw new IllegalStateException(e);
			}
		}
	};

	/**
	 * Parses the input into a provider Document, whose hash lets a body see whether it changed.
	 */
	public static Document getDocument(InputSource is) throws SAXException, IOException
	{
		DocumentBuilder b = BUILDERS.get();
		// reset clears state left by this thread's previous parse, and may drop the error handler,
		// so the handler is set after it.
		b.reset();
		b.setErrorHandler(THROWING);
		return new com.fenlefen.jaxprovider.Document(b.parse(is));
	}
}
