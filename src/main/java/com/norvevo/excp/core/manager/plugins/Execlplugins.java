/*
 * Callers pass methodName and its arguments in the map, and implementations dispatch on it.
 */
package com.norvevo.excp.core.manager.plugins;

import java.util.Map;

public interface Execlplugins {
	public Object execute(Map<String, Object> params);
}
