/*
 * Opens and closes one PostgreSQL JDBC connection using settings passed in or read through
 * Property. logOn keeps the connection it returns in a field, so logOff closes only the most
 * recently opened one.
 */
package belnonix.com.utilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.postgresql.Driver;

public class ConMan {

	private final static Logger logger = Logger.getLogger(ConMan.class);
	
	/**
	 * Set by logOn and read by logOff; stays null until a logOn succeeds.
	 */
	private Connection conn;
	private String url = "jdbc:postgresql://localhost:5432/smarterp2";
	private String user = "adempiere";
	private String password = "changeme";

	public ConMan(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	/**
	 * Reads the erp settings through Property, replacing the field defaults.
	 */
	public ConMan() {		
		this.url = Property.getPropertyJdbc("posgresql.erp.jdbc.url");
		this.user = Property.getPropertyJdbc("posgresql.erp.jdbc.user");
		this.password = Property.getPropertyJdbc("posgresql.erp.jdbc.password");
	}
	
	// The argument is ignored; this constructor selects the smartpos database settings.
	public ConMan(int kind) {		
		this.url = Property.getPropertyJdbc("posgresql.smartpos.jdbc.url");
		this.user = Property.getPropertyJdbc("posgresql.smartpos.jdbc.user");
		this.password = Property.getPropertyJdbc("posgresql.smartpos.jdbc.password");
	}

	public Connection logOn() {

		// Reset first so that a failed connect returns null rather than an earlier connection.
		conn = null;
		try {
			DriverManager.registerDriver(new Driver());
			conn = DriverManager.getConnection(url, user, password);
		} catch (SQLException e) {
			// Failures are logged instead of thrown, so callers must check the result for null.
			logger.warn(e.getMessage(),e);
		} 
		
		return conn;
	}

	public void logOff() {

		try {
			// Skips closing when logOn was never called or failed.
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.warn(e.getMessage(),e);
		}	
	}
}
