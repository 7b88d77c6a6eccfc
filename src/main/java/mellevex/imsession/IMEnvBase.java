package mellevex.imsession;

import java.io.InputStream;
import java.util.Properties;

/** The settings: a system property or environment variable of the same name, else mellevex.properties. */
public class IMEnvBase{
	private static Properties m_settings;

	public static synchronized String getEnv(String name){
		if(m_settings == null)
			m_settings = load("/mellevex.properties");
		String v = System.getProperty(name);
		if(v == null)
			v = System.getenv(name);
		return v != null ? v : m_settings.getProperty(name);
	}

	/** The properties file resource of the class path. */
	public static Properties load(String resource){
		Properties p = new Properties();
		try(InputStream in = IMEnvBase.class.getResourceAsStream(resource)){
			p.load(in);
		}
		catch(Exception e){
			throw new RuntimeException(resource + " can't be read", e);
		}
		return p;
	}
}
