/*
 * Builds a Body for given headers and type; Body.create picks one by content-type pattern.
 */
package com.fenlefen.mime;

public interface BodyFactory 
{
	public Body createBodypart(HeaderSet headers, ContentType ct);
}
