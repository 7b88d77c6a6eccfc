package mellevex.layout.validator;

import java.util.List;
import mellevex.layout.datasource.LDSRecord;

/** Steps through stored rows that a query found. */
public class MTDBIterator extends RecordIterator{
	public MTDBIterator(List<LDSRecord> records){
		super(records);
	}
}
