package com.weltero.tpcontrol.prefs;

/**
 * Basic class of profile.
 */
public class Profile {
	public final int id;
	public final int number;
	public final String name;
	public final String host;
	public final int port;
	public final String deviceName;
	public final short deviceId;
	public final boolean useEncryption;
	public final String user;
	public final String password;
	public final Profile.Connection connection;
	public final String sysLicDir;
	public final boolean useSysLicTp4;

	/**
	 * Constructor of Profile class.
	 * 
	 * @param id - profile id
	 * @param name - profile name
	 * @param host - IP address or hostname
	 * @param port - port number
	 * @param deviceName - device name
	 * @param deviceId - device id
	 * @param useEncryption - if <code>true</code> encryption will use
	 * @param user - user name
	 * @param password - user password
	 * @param connection - type of connection
	 * @param sysLicDir - system license folder path
	 * @param useSysLicTp4 - if <code>true</code> use system license file when load Tp4 files
	 */
	public Profile(int id, String name, String host, int port, String deviceName, short deviceId, boolean useEncryption,
			String user, String password, Connection connection, String sysLicDir, boolean useSysLicTp4) {

		this.id = id;
		this.number = id + 1;
		this.name = name;
		this.host = host;
		this.port = port;
		this.deviceName = deviceName;
		this.deviceId = deviceId;
		this.useEncryption = useEncryption;
		this.user = user;
		this.password = password;
		this.connection = connection;
		this.sysLicDir = sysLicDir;
		this.useSysLicTp4 = useSysLicTp4;
	}

	/**
	 * Get authorization data to NetLinx Master.
	 * 
	 * @return Authorization data (user and password) to NetLinx Master.
	 */
	public String[] getICSP() {
		if (useEncryption && user != null && password != null) {
			return new String[] { user, password };
		} else {
			return null;
		}
	}

	/**
	 * Types of connection to NetLinx Master.
	 */
	public static enum Connection {

		WIFI_ONLY("0", "false"),
		ANY("1", "withWiFi"),
		MOBILE_ONLY("2", "withoutWiFi");

		public final String query;

		private final String value;

		private Connection(String value, String query) {
			this.value = value;
			this.query = query;
		}

		public static Connection parse(String value) {
			for (Connection connection : values()) {
				if (connection.value.equals(value)) {
					return connection;
				}
			}

			return ANY;
		}
	}
}
