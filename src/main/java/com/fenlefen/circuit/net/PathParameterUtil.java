/*
 * Matches the request path against a resolved URI template using OperationAtom, then copies the
 * configured matched components into message attributes.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.rbac.policy.OperationAtom;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

public class PathParameterUtil
{
	public static boolean extractPathParams(Selector<String> uriTemplate, Map<String, PropDef> pathParams, Message m) throws Throwable
	{
		try 
		{
			OperationAtom atom = new OperationAtom("");
			Map<String, String> pathFromComponent = new HashMap<String, String>();
			
			String resolvedTemplate = uriTemplate.substitute(m);
			String path = (String) m.get("http.request.path");

			atom.setHttpPath(resolvedTemplate);
			// matchHttpPath fills pathFromComponent with each template variable name and its value
			// from the path. Names not in pathParams are ignored, and values are stored under the
			// PropDef name. For example, parameter "id" configured with selector "${req.id}" is
			// written to "req.id".
			if (atom.matchHttpPath( path, pathFromComponent)) 
			{
				for (String s : pathFromComponent.keySet()) 
				{
					if (pathParams.containsKey(s)) 
					{
					    PropDef p = pathParams.get(s);
						m.put(p.getName(), pathFromComponent.get(s));
					}
				}
				return true;
			}

			// On a mismatch nothing is written to the message, and the error is logged with both
			// the path and the template.
			Trace.error("Failed to match path '" + path + "' against URI template '" + resolvedTemplate + "'");
			return false;
		}
		catch (Throwable t) 
		{
			throw t;
		}
	}
}
