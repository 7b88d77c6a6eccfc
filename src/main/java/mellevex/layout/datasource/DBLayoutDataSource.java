package mellevex.layout.datasource;

import java.util.LinkedHashMap;
import java.util.Map;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/** A layout kept in database tables: its table and its child tables, from the setting layout.NAME. */
public class DBLayoutDataSource extends LayoutDataSource{
	public final String m_table;
	/** Each child table, with its field that holds the record's id. */
	public final Map<String, String> m_links = new LinkedHashMap<>();
	/** The entry the request edits. */
	public DBLDSEntry m_entry;

	public DBLayoutDataSource(IMSession session, String layout){
		super(session);
		String def = layout == null ? null : IMEnvBase.getEnv("layout." + layout);
		if(def == null)
			throw new IllegalArgumentException("No layout " + layout);
		String[] parts = def.split(" ");
		m_table = parts[0];
		for(int i = 1; i < parts.length; i++)
			m_links.put(parts[i].split(":")[0], parts[i].split(":")[1]);
	}
}
