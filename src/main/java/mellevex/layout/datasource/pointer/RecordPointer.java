package mellevex.layout.datasource.pointer;

import java.util.List;
import mellevex.layout.datasource.LDSRecord;

/** Points at a record by its table and ids; m_source is the pointed record, holding no values. */
public class RecordPointer{
	public final LDSRecord m_source;

	public RecordPointer(String table, List<String> ids){
		m_source = new LDSRecord(table, ids);
	}
}
