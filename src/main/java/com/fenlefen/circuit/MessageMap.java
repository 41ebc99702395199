/*
 * A map of message properties; empty holds one shared map with no entries.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.Dictionary;

import java.util.Map;

public interface MessageMap extends Map<String,Object>, Dictionary {
	public final static MessageMap empty = new EmptyMessageMap();
}
