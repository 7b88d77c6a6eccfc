package mellevex.layout.validator;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LDSRecord;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.util.LocalizedMessage;

/**
 * Validates the entry that a DBLayoutDataSource edits: doErrors runs preValidate() and validate(),
 * doDeleteErrors runs deleteValidate(pointer); the messages go back through the hooks.
 */
public class DBValidator extends DefaultValidator{
	protected MessageList m_errors = new MessageList();
	protected MessageList m_warnings = new MessageList();
	protected LDSRecord m_rootRec;
	protected DBLDSEntry m_entry;
	protected LayoutDataSource m_dataSource;
	protected String m_schProcedureTable = "schProcedure";
	protected String m_schFacilityTable = "schFacility";
	protected String m_schDeviceTable = "schDevice";
	protected String m_schDeviceProcedureTable = "schDeviceProcedure";
	protected String m_schCombinedProcedureTable = "schCombinedProcedure";
	protected String m_userLocationTable = "userLocation";
	protected String m_userPracticeTable = "userPractice";
	protected String m_userGroupTable = "userGroup";
	protected String m_locationTable = "location";

	private void init(LayoutDataSource ds){
		m_dataSource = ds;
		m_entry = ((DBLayoutDataSource)ds).m_entry;
		m_rootRec = m_entry.getRootRecord();
		m_errors = new MessageList();
		m_warnings = new MessageList();
	}

	@Override
	protected boolean doErrors(IMSession session, LayoutDataSource ds, MessageList errors, String rowID){
		init(ds);
		preValidate();
		validate();
		errors.addAll(m_errors);
		return m_errors.isEmpty();
	}

	@Override
	protected void doWarnings(IMSession session, LayoutDataSource ds, MessageList warnings, String columnID, String value){
		warnings.addAll(m_warnings);
	}

	@Override
	protected void doDeleteErrors(IMSession session, LayoutDataSource ds, MessageList errors, String rowID){
		init(ds);
		String[] ptr = rowID.split("\\.", 2);
		deleteValidate(new RecordPointer(ptr[0], Arrays.asList(ptr[1].split(","))));
		errors.addAll(m_errors);
	}

	@Override
	protected void doDeleteWarnings(IMSession session, LayoutDataSource ds, MessageList warnings, String rowID){
		warnings.addAll(m_warnings);
	}

	@Override
	public String getValue(String colid){
		return m_rootRec.getCurrentValue(colid, null);
	}

	protected void setValue(String colid, String value){
		m_rootRec.setValue(colid, value);
	}

	protected LDSRecord getRootRec(){
		return m_rootRec;
	}

	protected String getLabel(String colid){
		return IMBaseFieldManager.getLabel(colid);
	}

	private String param(String name){
		return m_dataSource.getSession().request.getParameter(name);
	}

	protected String getRefreshType(){
		return param("refreshType");
	}

	protected String getRefreshingColid(){
		return param("refreshingColid");
	}

	protected String getRefreshingMacroID(){
		return param("refreshingMacroID");
	}

	/** The records of the refreshing colid's table on which this request changed that colid. */
	protected RecordIterator getRefreshingRecords(){
		String colid = getRefreshingColid(), table = IMBaseFieldManager.getTable(colid);
		List<LDSRecord> l = new ArrayList<>();
		for(LDSRecord r : m_rootRec.m_stable.equals(table) ? List.of(m_rootRec) : m_rootRec.getChildList(table))
			if(r.changed(colid))
				l.add(r);
		return new RecordIterator(l);
	}

	/** The entry's child rows of table, or the records of table that the root refers to. */
	protected RecordIterator getIterator(String table){
		return new RecordIterator(((DBLayoutDataSource)m_dataSource).m_links.containsKey(table) ? m_rootRec.getChildList(table) : m_rootRec.referred(table));
	}

	protected RecordIterator getExternalRecord(String table, String id){
		return new RecordIterator(LDSRecord.find(table, id));
	}

	protected MTDBIterator getMTDBIterator(String[] colids, Properties filter){
		return new MTDBIterator(LDSRecord.select(IMBaseFieldManager.getTable(colids[0]), filter, false));
	}

	private static boolean empty(String value){
		return value == null || value.isEmpty();
	}

	private String labelled(String key, String colid){
		return LocalizedMessage.getCompoundMessage(key, new Format[1], new Object[] {getLabel(colid)}, false);
	}

	protected void setMandatoryError(String colid){
		if(empty(getValue(colid)))
			m_errors.add(labelled("DBVALIDATOR_MANDATORY", colid));
	}

	protected void setPrimaryWarning(String[] colids){
		for(String colid : colids)
			if(empty(getValue(colid)))
				m_warnings.add(labelled("DBVALIDATOR_PRIMARY", colid));
	}

	/** An error, or with warnOnly a warning, when another stored record of layout has colid's value. */
	protected void mustBeUnique(String colid, String layout, boolean warnOnly){
		Properties f = new Properties();
		if(empty(getValue(colid)))
			return;
		f.setProperty(colid, getValue(colid));
		for(LDSRecord r : LDSRecord.select(tableOf(layout), f, false))
			if(!r.m_rowID.equals(m_rootRec.m_rowID)){
				(warnOnly ? m_warnings : m_errors).add(labelled("DBVALIDATOR_NOT_UNIQUE", colid));
				return;
			}
	}

	/** For each {source colid, target colid}, copies from's value to to; null stands for the root. */
	protected void copyValues(String[][] pairs, RecordIterator from, RecordIterator to){
		LDSRecord src = from == null ? m_rootRec : from.current(), dst = to == null ? m_rootRec : to.current();
		for(String[] p : pairs)
			dst.setValue(p[1], src.getCurrentValue(p[0], ""));
	}

	private static int seconds(String hhmmss){
		int t = Integer.parseInt(hhmmss.trim());
		return t / 10000 * 3600 + t / 100 % 100 * 60 + t % 100;
	}

	protected String addTimes(String a, String b){
		int s = seconds(a) + seconds(b);
		return String.format("%02d%02d%02d", s / 3600, s / 60 % 60, s % 60);
	}

	private String tableOf(String layout){
		return new DBLayoutDataSource(m_dataSource.getSession(), layout).m_table;
	}

	/** The filter for refID's records whose first field that refers to p's table holds p, or null. */
	private Properties referrers(String refID, Properties filter, RecordPointer p){
		String table = tableOf(refID);
		for(String colid : IMBaseFieldManager.getColids(table))
			if(p.m_source.m_stable.equals(IMBaseFieldManager.getRefTable(colid))){
				Properties f = new Properties();
				f.putAll(filter);
				f.setProperty(colid, p.m_source.key());
				return f;
			}
		return null;
	}

	/**
	 * The ids of the stored records of layout refID that refer to p and, with filterPoint, match
	 * filter. A failed lookup throws IMException with throwErrors, else finds none.
	 */
	protected Set getRecordsReferringTo(String refID, boolean filterPoint, boolean throwErrors, Properties filter, RecordPointer p) throws IMException{
		Set<String> ids = new HashSet<>();
		try{
			Properties f = referrers(refID, filterPoint ? filter : new Properties(), p);
			if(f != null)
				for(LDSRecord r : LDSRecord.select(tableOf(refID), f, true))
					ids.add(r.key());
		}
		catch(RuntimeException e){
			if(throwErrors)
				throw new IMException("Records referring to " + p.m_source.key() + " can't be read: " + e);
		}
		return ids;
	}

	/** A link to the list of what getRecordsReferringTo finds. */
	protected String getLinkToReferrersOf(String refID, Properties filter, RecordPointer p){
		StringBuilder link = new StringBuilder(m_dataSource.getSession().request.getRequestURI() + "?layout=" + refID);
		Properties f = referrers(refID, filter, p);
		for(String colid : f.stringPropertyNames())
			link.append('&').append(colid).append('=').append(URLEncoder.encode(f.getProperty(colid), StandardCharsets.UTF_8));
		return link.toString();
	}

	/** A user whose authentication target is EP must have a password, and its repeat must agree. */
	protected void handlePw(){
		String pw = getRootRec().getCurrentValue("UPWD", "");
		if(!pw.equals(getRootRec().getCurrentValue("UPW2", "")))
			m_errors.add(LocalizedMessage.getSimpleMessage("DBVALIDATOR_PASSWORDS_DIFFER"));
		if(pw.isEmpty())
			m_errors.add(LocalizedMessage.getSimpleMessage("DBVALIDATOR_PASSWORD_MISSING"));
	}
}
