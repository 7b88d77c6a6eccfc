package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** The program's environment: its settings and its one database connection (setting DB_URL). */
public class IMEnv extends IMEnvBase{
	private static Connection m_db;

	public static synchronized Connection getDB() throws SQLException{
		if(m_db == null || !m_db.isValid(2))
			m_db = DriverManager.getConnection(getEnv("DB_URL"));
		return m_db;
	}
}
