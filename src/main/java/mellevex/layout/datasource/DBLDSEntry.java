package mellevex.layout.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import mellevex.layout.datasource.pointer.RecordPointer;

/** One record of a layout with its child rows, as a request edits them. */
public class DBLDSEntry{
	private final DBLayoutDataSource m_ds;
	private LDSRecord m_root;
	/** The stored child rows that the request removed. */
	public final List<LDSRecord> m_deleted = new ArrayList<>();

	public DBLDSEntry(DBLayoutDataSource ds){
		m_ds = ds;
	}

	/**
	 * Reads the record id with its child rows. Where none is stored, the entry holds a new record
	 * with that id, or a new id when id is null, and false is returned.
	 */
	public boolean initFromExisting(String id){
		List<LDSRecord> l = LDSRecord.find(m_ds.m_table, id);
		m_root = l.isEmpty() ? new LDSRecord(m_ds.m_table, id == null ? null : Arrays.asList(id)) : l.get(0);
		if(!l.isEmpty())
			for(Map.Entry<String, String> link : m_ds.m_links.entrySet()){
				Properties f = new Properties();
				f.setProperty(link.getValue(), m_root.key());
				m_root.getChildList(link.getKey()).addAll(LDSRecord.select(link.getKey(), f, false));
			}
		return !l.isEmpty();
	}

	public LDSRecord getRootRecord(){
		return m_root;
	}

	/** The record of this entry that p points at, or null. */
	public LDSRecord getRecord(RecordPointer p){
		List<LDSRecord> all = new ArrayList<>(List.of(m_root));
		m_root.getChildren().values().forEach(all::addAll);
		for(LDSRecord r : all)
			if(r.m_stable.equals(p.m_source.m_stable) && r.m_rowID.equals(p.m_source.m_rowID))
				return r;
		return null;
	}

	/** Adds a new child row of table, with a new id, to parent. */
	public LDSRecord addRecord(String table, LDSRecord parent){
		LDSRecord r = new LDSRecord(table, null);
		r.setValue(m_ds.m_links.get(table), parent.key());
		parent.getChildList(table).add(r);
		return r;
	}

	/** The child row of table whose ids joined by "," are key; with add, a new one when there is none. */
	public LDSRecord getRow(String table, String key, boolean add){
		for(LDSRecord r : m_root.getChildList(table))
			if(r.key().equals(key))
				return r;
		if(!add)
			return null;
		LDSRecord r = addRecord(table, m_root);
		r.setID(Arrays.asList(key.split(",")));
		return r;
	}

	/** Takes the child row out of the entry; store() deletes it. */
	public void remove(String table, String key){
		LDSRecord r = getRow(table, key, false);
		if(r != null && m_root.getChildList(table).remove(r) && !r.isNew())
			m_deleted.add(r);
	}

	/** Stores the new and changed rows and deletes the removed ones. */
	public void store(){
		m_root.write();
		m_root.getChildren().values().forEach(l -> l.forEach(LDSRecord::write));
		m_deleted.forEach(LDSRecord::delete);
		m_deleted.clear();
	}

	/** Deletes the record with its child rows. */
	public void delete(){
		m_root.getChildren().values().forEach(l -> l.forEach(LDSRecord::delete));
		m_root.delete();
	}
}
