package com.fenlefen.runtime.interfaces;

/**
 * Utility class to perform regex matching with url
 * 
 */
public interface HttpPathMatcherService {
	
	/**
	 *  Match an URL with template containing uri template regex pattern
	 *  ex with template value /id/{id:[0-9]+} 
	 *  /id/{id}/{name} matches  pathToMatch = /id/3/name
	 *  /id/{id}        not matches pathToMatch = /id/3/name1
	 */
	public HttpPathMatchResult matchHttpPath(String template, String pathToMatch);

}
