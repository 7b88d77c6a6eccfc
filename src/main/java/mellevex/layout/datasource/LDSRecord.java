package mellevex.layout.datasource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;

/** One row of a table: its ids, its values and, for a layout's record, its child rows. */
public class LDSRecord{
	private static final AtomicLong m_lastID = new AtomicLong(System.currentTimeMillis());
	public String m_stable;
	public List<String> m_IDfieldDbName;
	public List<String> m_rowID;
	private final Map<String, String> m_values = new LinkedHashMap<>();
	/** The values as stored; null for a new record. */
	private Map<String, String> m_stored;
	private final Map<String, List<LDSRecord>> m_children = new LinkedHashMap<>();

	/** A new record of table with ids, or with new ids when ids is null. */
	public LDSRecord(String table, List<String> ids){
		m_stable = table;
		m_IDfieldDbName = idFields(table);
		m_rowID = ids != null ? ids : new ArrayList<>(Collections.nCopies(m_IDfieldDbName.size(), Long.toString(m_lastID.incrementAndGet(), 36)));
	}

	/** The fields that hold the ids of table's records: setting id.TABLE. */
	private static List<String> idFields(String table){
		return Arrays.asList(IMEnvBase.getEnv("id." + table).split(","));
	}

	public boolean isNew(){
		return m_stored == null;
	}

	public void setID(List<String> ids){
		m_rowID = ids;
	}

	/** The ids joined by ",". */
	public String key(){
		return String.join(",", m_rowID);
	}

	/** Sets a value; the ids are set by setID alone. */
	public void setValue(String colid, String value){
		if(!m_IDfieldDbName.contains(colid))
			m_values.put(colid, value);
	}

	public String getCurrentValue(String colid, String dflt){
		int i = m_IDfieldDbName.indexOf(colid);
		String v = i >= 0 ? m_rowID.get(i) : m_values.get(colid);
		return v != null ? v : dflt;
	}

	/** The colids that carry values, ids left out. */
	public Set<String> getColidSet(){
		return m_values.keySet();
	}

	public List<LDSRecord> getChildList(String table){
		return m_children.computeIfAbsent(table, t -> new ArrayList<>());
	}

	Map<String, List<LDSRecord>> getChildren(){
		return m_children;
	}

	/** True when colid's value differs from the stored one, or is set on a new record. */
	public boolean changed(String colid){
		return isNew() ? m_values.containsKey(colid) : !getCurrentValue(colid, "").equals(m_stored.getOrDefault(colid, ""));
	}

	/** The stored records of table that this record's fields refer to. */
	public List<LDSRecord> referred(String table){
		List<LDSRecord> l = new ArrayList<>();
		for(String c : m_values.keySet())
			if(table.equals(IMBaseFieldManager.getRefTable(c)))
				l.addAll(find(table, m_values.get(c)));
		return l;
	}

	/** The stored record of table with id, in a list that is empty when there is none. */
	public static List<LDSRecord> find(String table, String id){
		if(id == null || id.isEmpty())
			return new ArrayList<>();
		Properties f = new Properties();
		f.setProperty(idFields(table).get(0), id);
		return select(table, f, false);
	}

	/**
	 * The stored records of table whose fields have the filter's values; with ranges, a value
	 * "from:to" matches from to to, either end left open when empty.
	 */
	public static List<LDSRecord> select(String table, Properties filter, boolean ranges){
		StringBuilder sql = new StringBuilder("SELECT * FROM `" + table + "` WHERE 1=1");
		List<String> params = new ArrayList<>();
		for(String c : filter.stringPropertyNames()){
			String v = filter.getProperty(c), col = " AND `" + IMBaseFieldManager.staticGetDbName(c) + "`";
			int r = ranges ? v.indexOf(':') : -1;
			if(r < 0){
				sql.append(col).append("=?");
				params.add(v);
			}
			if(r > 0){
				sql.append(col).append(">=?");
				params.add(v.substring(0, r));
			}
			if(r >= 0 && r < v.length() - 1){
				sql.append(col).append("<=?");
				params.add(v.substring(r + 1));
			}
		}
		List<LDSRecord> l = new ArrayList<>();
		try(PreparedStatement st = IMEnv.getDB().prepareStatement(sql.toString())){
			for(int i = 0; i < params.size(); i++)
				st.setString(i + 1, params.get(i));
			ResultSet rs = st.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while(rs.next()){
				LDSRecord rec = new LDSRecord(table, new ArrayList<>());
				for(String id : rec.m_IDfieldDbName)
					rec.m_rowID.add(rs.getString(id));
				for(int i = 1; i <= md.getColumnCount(); i++){
					String v = rs.getString(i);
					if(v != null)
						rec.setValue(md.getColumnLabel(i), v);
				}
				rec.m_stored = new HashMap<>(rec.m_values);
				l.add(rec);
			}
		}
		catch(SQLException e){
			throw new RuntimeException(e);
		}
		return l;
	}

	/** Stores the record when it is new or changed; an empty value is stored as NULL. */
	void write(){
		if(!isNew() && m_values.keySet().stream().noneMatch(this::changed))
			return;
		List<String> cols = new ArrayList<>(m_IDfieldDbName), vals = new ArrayList<>(m_rowID);
		cols.addAll(m_values.keySet());
		vals.addAll(m_values.values());
		run("REPLACE INTO `" + m_stable + "` (`" + String.join("`,`", cols) + "`) VALUES (?" + ",?".repeat(cols.size() - 1) + ")", vals);
		m_stored = new HashMap<>(m_values);
	}

	void delete(){
		run("DELETE FROM `" + m_stable + "` WHERE `" + String.join("`=? AND `", m_IDfieldDbName) + "`=?", m_rowID);
	}

	private static void run(String sql, List<String> params){
		try(PreparedStatement st = IMEnv.getDB().prepareStatement(sql)){
			for(int i = 0; i < params.size(); i++)
				st.setString(i + 1, params.get(i) == null || params.get(i).isEmpty() ? null : params.get(i));
			st.executeUpdate();
		}
		catch(SQLException e){
			throw new RuntimeException(e);
		}
	}
}
