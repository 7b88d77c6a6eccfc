package mellevex.imsession;

import java.io.InputStream;
import java.util.Properties;

/** The settings: a system property or environment variable of the same name, else mellevex.properties. */
public class IMEnvBase{
	private static Properties m_settings;

	public static synchronized String getEnv(String name){
		if(m_settings == null){
			m_settings = new Properties();
			try(InputStream in = IMEnvBase.class.getResourceAsStream("/mellevex.properties")){
				m_settings.load(in);
			}
			catch(Exception e){
				throw new RuntimeException("mellevex.properties can't be read", e);
			}
		}
		String v = System.getProperty(name);
		if(v == null)
			v = System.getenv(name);
		return v != null ? v : m_settings.getProperty(name);
	}
}
