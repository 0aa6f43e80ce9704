/*
 * Set up a container, then resolve a URI to its servlet and its parameters.
 */
package com.norvevo.servlet;

public interface ServletContainer {
	
	public void initContainer();
	
	public void initContainer(String[] params);

	public ResultFullServletSupper getServlet(String uri);
	
	public String[] getParamsInUri(String uri);

}
