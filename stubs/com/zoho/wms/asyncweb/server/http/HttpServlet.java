package com.zoho.wms.asyncweb.server.http;

/**
 * Stand-in (see README): the web server stand-in hands each request of a path to its servlet.
 */
public abstract class HttpServlet {

	public abstract void service(HttpRequest request, HttpResponse response) throws Exception;
}
