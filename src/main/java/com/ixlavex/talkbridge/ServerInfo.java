/*
 * Holds a server's host, port and source string; ServerEntry pairs just host and port.
 */
package com.ixlavex.talkbridge;

public class ServerInfo
{
	String host;
	String port;
	String from;
	
	@Override
	public String toString()
	{
		return "Host: "+host+", port: "+port+", from: "+from;
	}
	
	static class ServerEntry
	{
		String host;
		String port;
		
		ServerEntry(String host, String port)
		{
			this.host = host;
			this.port = port;
		}
	}
}
