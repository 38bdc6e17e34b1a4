package com.weltero.tpcontrol.web;

/**
 * An enum containing all the servers the app can connect to.
 */
public enum Server {
	MAIN("main"),
	BETA1("beta"),
	BETA2("beta2");

	public final String name;
	
	Server(String name) {
		this.name = name;
	}
	
	/**
	 * Matching ignores case; null or any unknown name falls back to MAIN.
	 */
	public static Server parse(String s) {
		for(Server server : Server.values()) 
			if(server.name.equalsIgnoreCase(s)) return server;
		return Server.MAIN;
	}
}
