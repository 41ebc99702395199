package com.fenlefen.common.xml;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * A pool of identity transformers, for serializing DOM trees.
 */
public class XmlTransformerCache
{
	public static class CachedTransformer
	{
		public final Transformer transformer;

		CachedTransformer(Transformer transformer)
		{
			this.transformer = transformer;
		}
	}

	private static final TransformerFactory FACTORY = TransformerFactory.newInstance();
	private static final ConcurrentLinkedQueue<CachedTransformer> POOL = new ConcurrentLinkedQueue<CachedTransformer>();

	/**
	 * A pooled transformer, or a new one; give it back with release.
	 */
	public static CachedTransformer get() throws TransformerConfigurationException
	{
		CachedTransformer t = POOL.poll();
		if (t != null)
			return t;
		synchronized (FACTORY)
		{
			return new CachedTransformer(FACTORY.newTransformer());
		}
	}

	/**
	 * Resets the transformer's output properties and returns it to the pool.
	 */
	public static void release(CachedTransformer t)
	{
		t.transformer.reset();
		POOL.offer(t);
	}
}
