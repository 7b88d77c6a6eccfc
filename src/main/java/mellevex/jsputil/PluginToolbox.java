package mellevex.jsputil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.LDSRecord;

/** The installed plugins, which users enable them (PLEN) and the licence that limits those users. */
public class PluginToolbox{
	public static final String PLUGINPERUSERTBL = "pluginPerUser";

	/** The installed plugins: setting PLUGINS. */
	public static String[] getAllPlugins(){
		String s = IMEnv.getEnv("PLUGINS");
		return s == null || s.isEmpty() ? new String[0] : s.split(",");
	}

	/**
	 * The number of users that the installed licence lets enable plugin name, negative for no
	 * limit. No licence is installed with this program, so no plugin has a seat.
	 */
	public static long getLimitForPlugin(String name){
		return 0L;
	}

	/** The plugins that plen (name to PLEN) newly enables for userID beyond their licensed number of users. */
	public static List<String> checkPluginChangeFor(String userID, Properties plen) throws SQLException{
		List<String> exceeded = new ArrayList<>();
		for(String p : plen.stringPropertyNames()){
			if(!"true".equals(plen.getProperty(p)))
				continue;
			Properties f = new Properties();
			f.setProperty("PLNM", p);
			f.setProperty("PLEN", "true");
			List<LDSRecord> enabled = LDSRecord.select(PLUGINPERUSERTBL, f, false);
			long limit = getLimitForPlugin(p);
			if(!enabled.removeIf(r -> userID.equals(r.m_rowID.get(0))) && limit >= 0 && enabled.size() >= limit)
				exceeded.add(p);
		}
		return exceeded;
	}
}
