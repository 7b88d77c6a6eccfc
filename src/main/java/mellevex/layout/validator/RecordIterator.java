package mellevex.layout.validator;

import java.util.List;
import mellevex.layout.datasource.LDSRecord;

/** Steps through records: next() moves to the first, then to each following one. */
public class RecordIterator{
	private final List<LDSRecord> m_records;
	private int m_pos = -1;

	public RecordIterator(List<LDSRecord> records){
		m_records = records;
	}

	public boolean next(){
		return ++m_pos < m_records.size();
	}

	public boolean isEmpty(){
		return m_records.isEmpty();
	}

	/** The current record, or null. */
	LDSRecord current(){
		return m_pos >= 0 && m_pos < m_records.size() ? m_records.get(m_pos) : null;
	}

	public String getValue(String colid){
		return current() == null ? null : current().getCurrentValue(colid, null);
	}

	public void setValue(String colid, String value){
		current().setValue(colid, value);
	}

	/** The stored records of table that the current record's fields refer to. */
	public RecordIterator getIterator(String table){
		return new RecordIterator(current().referred(table));
	}
}
