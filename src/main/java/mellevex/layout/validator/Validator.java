package mellevex.layout.validator;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.RecordPointer;

/** A layout's validator. The program runs its hooks through validateEntry and validateDelete. */
public abstract class Validator{
	protected abstract boolean doErrors(IMSession session, LayoutDataSource ds, MessageList errors, String rowID);

	protected abstract void doWarnings(IMSession session, LayoutDataSource ds, MessageList warnings, String columnID, String value);

	protected abstract void doDeleteErrors(IMSession session, LayoutDataSource ds, MessageList errors, String rowID);

	protected abstract void doDeleteWarnings(IMSession session, LayoutDataSource ds, MessageList warnings, String rowID);

	protected abstract void preValidate();

	protected abstract void validate();

	protected abstract void deleteValidate(RecordPointer ds);

	public abstract String getValue(String colid);

	/** Checks the record rowID that ds edits: true when it may be stored. */
	public boolean validateEntry(IMSession session, LayoutDataSource ds, MessageList errors, MessageList warnings, String rowID){
		boolean ok = doErrors(session, ds, errors, rowID);
		doWarnings(session, ds, warnings, null, null);
		return ok;
	}

	/** Checks the record rowID, "table.ids", before it is deleted: true when it may be. */
	public boolean validateDelete(IMSession session, LayoutDataSource ds, MessageList errors, MessageList warnings, String rowID){
		int n = errors.size();
		doDeleteErrors(session, ds, errors, rowID);
		doDeleteWarnings(session, ds, warnings, rowID);
		return errors.size() == n;
	}
}
