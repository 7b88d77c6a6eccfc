/*
 * Validates a scheduler procedure record, which may combine sub procedures listed in its 0CPC
 * rows. preValidate checks mandatory fields. When a device row changes, it copies the procedure
 * time to the refreshed device rows. When the sub-procedure list changes, calcCombinedFields
 * rebuilds body parts, codes and time from the children. validate checks the time value and the
 * device rows, and rejects nesting in either direction. It also warns when a child is missing from
 * a device. deleteValidate blocks removing a device-procedure row while orders refer to it.
 */
package mellevex.layout.validator;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.OrderScheduleModeTopCell;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.text.Format;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class DefaultschProcedureValidator extends DBValidator{
	public DefaultschProcedureValidator(){
	}


	/**
	 * Mandatory checks and recalculations on field change or record delete
	 */
	protected void preValidate(){
		setMandatoryError("0HNA");//procedure name
		setMandatoryError("0HTY");// category
		setMandatoryError("0HTI");// time
		String colID = getRefreshingColid();
		String refreshType = getRefreshType();

		// Only a field change or a row deletion triggers recalculation; any other refresh type
		// runs just the mandatory checks.
		if ("fieldChange".equals(refreshType)) {

		    if("0EDI".equals(colID)) {
			// copy this procedure's time to the refreshed device records
			RecordIterator ri = getRefreshingRecords();
			String HTI = getValue("0HTI");
			// With no refreshed rows or an empty time, the device rows keep their old 0ETI.
			if(!ri.isEmpty() && HTI != null && !"".equals(HTI)) {
			    while(ri.next()) {
				ri.setValue("0ETI", HTI);
			    }
			}
		    }
		    else if("0CPC".equals(colID)) {
			calcCombinedFields();
		    }
		}
		else if("recDel".equals(refreshType)) {
		    Helper.DEBUG("ProcedureValidator", "refreshingColid: "+colID);
		    // Deleting a sub-procedure row changes the combined values, so they are rebuilt just
		    // as when a child is added.
		    if("0CPP".equals(colID)) {
			calcCombinedFields();
		    }
		}
	}
				   
	/**
	 *  compute
	 *  0HBP - bodyparts (union of all the sub procedures' body parts)
	 *  0HCP - codes     (union of all the sub procedures' codes)
	 *  0HTI - time      (sum of all the sub procedures' time)
	 */
	protected void calcCombinedFields(){
	    String bodyParts = "";
	    String bodyPartCode = "";
	    // Acts as a zero-time marker: if no child has a time, it stays "000000" and 0HTI is not
	    // overwritten.
	    String timeUnits = "000000";
	    String hcpcs = "";
	    // The sets drop duplicates, so children with body parts A, A and B give two entries.
	    // HashSet order is unspecified, so the joined text may read A\B or B\A.
	    Set hashbp = new HashSet();
	    Set hashcodes = new HashSet();
	    boolean first_codes = true;
	    boolean first_bps = true;

	    RecordIterator ri1 = getIterator( m_schCombinedProcedureTable ); // 0CPC
	    while(ri1.next()) {
		String child = ri1.getValue("0CPC");
		// Reads each child's own procedure record by its ID to collect its body part, code and
		// time.
		RecordIterator ri2 = getExternalRecord( m_schProcedureTable, child);
		ri2.next();
		bodyPartCode = ri2.getValue("0HBP");
		if (bodyPartCode != null && !"".equals(bodyPartCode)) hashbp.add(bodyPartCode); 

		String hcpcsCode = ri2.getValue("0HCP");
		if (hcpcsCode != null && !"".equals(hcpcsCode)) hashcodes.add(hcpcsCode); 

		String time = ri2.getValue("0HTI");
		// A child without a time is skipped only for the sum; its body part and code were already
		// collected.
		if(time == null || "".equals(time)) continue;
		timeUnits  = addTimes(timeUnits, time);
	    }
	    if(hashbp.size() > 0) {
		Iterator itr = hashbp.iterator();
		while(itr.hasNext()) {
		    // The flag puts a single backslash between entries, never before the first.
		    if(first_bps) first_bps = false;
		    else bodyParts += "\\";
		    bodyParts += (String)itr.next();
		}
	    }
	    // If no child has a body part, 0HBP keeps its previous value instead of being cleared.
	    if(!"".equals(bodyParts)) setValue("0HBP", bodyParts);

	    if(hashcodes.size() > 0) {
		Iterator itr = hashcodes.iterator();
		while(itr.hasNext()) {
		    if(first_codes) first_codes = false;
		    else hcpcs += "\\";
		    hcpcs += (String)itr.next();
		}
	    }
	    if(!"".equals(hcpcs)) setValue("0HCP", hcpcs);

	    if(!"000000".equals(timeUnits)) setValue("0HTI", timeUnits);
	}

	/**
	 * Checks the time, the selected devices and the combined procedure setup.
	 */
	public void validate() {
		setPrimaryWarning(new String[] { "0HNA", "0HTY", "0HBP"});
		String time = this.getValue("0HTI");
		
		// An empty time skips the check. "0" or "-5" give the must-be-positive error. "abc", or a
		// null that makes parseInt throw, gives the not-a-valid-number error.
		if(!"".equals(time)) {
		    try {
			int t = Integer.parseInt(time);
			if (t <= 0) {
			    // One Format slot for each message parameter, here the label of the time field.
			    Format[] f = { null };
			    String[] formatParams = { this.getLabel("0HTI")};
			    m_errors.add(LocalizedMessage.getCompoundMessage
					 ("DEFAULT_SCH_PROCEDURE_VALIDATOR_MUST_BE_POSITIVE", f, formatParams, false));
			}
		    }
		    catch(Throwable t) {
			Format[]f = { null };
			String [] formatParams = { this.getLabel("0HTI") };
			m_errors.add(LocalizedMessage.getCompoundMessage("DEFAULT_SCH_PROCEDURE_VALIDATOR_NOT_VALID_NUMBER",
									 f, formatParams, false));
			
		    }
		}
		RecordIterator schDevp_ri = getIterator(m_schDeviceProcedureTable); // 0EDI
		// Adds one warning for each device row that has no device selected.
		while(schDevp_ri.next()) {
		    String value =  schDevp_ri.getValue("0EDI");
		    if(value == null || "".equals(value)) {
			m_warnings.add(LocalizedMessage.getSimpleMessage("DEFAULT_SCH_PROCEDURE_VALIDATOR_DEVICE_SHOULD_BE_SELECTED")
			);
		    }
		}

		// Make sure a combined procedure cannot be configured as child of another combined procedure
		if(getIterator(m_schCombinedProcedureTable).next()) {  // Check for 0CPC
		    // Finds procedures that list this one as a child. Each parent that resolves to a
		    // record adds an error naming it, because a combined procedure may not be a child.
		    String parentProcId = getValue("0HID");
		    Properties props = new Properties();
		    props.setProperty("0CPC", parentProcId);
		    MTDBIterator ri = getMTDBIterator(new String[] { "0CPP" }, props);
		    while(ri.next()) {
			RecordIterator ri2 = getExternalRecord(m_schProcedureTable, ri.getValue("0CPP"));
			if(ri2 != null) {
			    ri2.next();
			    String procName = ri2.getValue("0HNA");
			    Format[] f = {null};
			    String[] formatParams = {procName};
			    m_errors.add(LocalizedMessage.getCompoundMessage
					 ("DEFAULT_SCH_PROCEDURE_VALIDATOR_COMBINED_PROCEDURE_SUBPROCEDURE", 
					  f, formatParams, false));
			}
		    }
		}

		// For each sub procedure, make sure it does not contain other procedures
		// and that it is supported by the devices of this procedure.
		RecordIterator ri = getIterator(m_schCombinedProcedureTable); // 0CPC
		while(ri.next()) {
		    String childProcId = ri.getValue("0CPC");
		    if(childProcId != null) {
			// Looks for rows where the child is itself a parent. Only the first row is examined,
			// so each child gives at most one nesting error.
			RecordIterator ri4 = getExternalRecord(m_schProcedureTable, childProcId);
			ri4.next();
			String childProcName = ri4.getValue("0HNA");
			Properties props = new Properties();
			props.setProperty("0CPP", childProcId);
			MTDBIterator ri2 = getMTDBIterator(new String[] { "0CPC" }, props);
			if(ri2.next()) {
			    String parentProcId = ri2.getValue("0CPC");
			    if(parentProcId != null && !"".equals(parentProcId)) {
				Helper.DEBUG("procedure validator", "0CPC:"+parentProcId);
				Format[] f = { null };
				String[] formatParams  = { childProcName };
				m_errors.add(LocalizedMessage.getCompoundMessage
					     ("DEFAULT_SCH_PROCEDURE_VALIDATOR_COMBINED_PROCEDURE_CONTAINS_ANOTHER", 
					      f, formatParams, false));
			    }
			}
			// Check if this child procedure is associated with all the devices of this procedure
			RecordIterator schDevp_ri2 = getIterator(m_schDeviceProcedureTable); // 0EDI
			// For each of this procedure's devices, searches that device's procedure rows for the
			// child. The break leaves only the innermost loop, but the match flag stays set.
			while(schDevp_ri2.next()) {
			    String EDI = schDevp_ri2.getValue("0EDI");
			    boolean EDI_match = false;
			    RecordIterator deviceRecord = schDevp_ri2.getIterator(m_schDeviceTable);
			    String deviceName = "";
			    while(deviceRecord.next()) {
				// After the loop, deviceName holds the last device record's name, and the warning
				// uses that name.
				deviceName  = deviceRecord.getValue("0DNA");
				// check if the child proc is associated with this device EDI
				Properties props2 = new Properties();
				props2.setProperty("0EDI", EDI);
				MTDBIterator schDevp_mt = getMTDBIterator(new String[] { "0EPI" }, props2);
				while(schDevp_mt.next()) {
				    String procId = schDevp_mt.getValue("0EPI");
				    // childProcId is non-null here because of the check on the enclosing branch.
				    if(childProcId.equals(procId)) {
					EDI_match = true;
					break;
				    }
				}
			    }
			    if(!EDI_match) {
				Format[] f = {null, null};
				String[] formatParams = {childProcName, deviceName};
				m_warnings.add(LocalizedMessage.getCompoundMessage
					       ("DEFAULT_SCH_PROCEDURE_VALIDATOR_SUBPROCEDURE_NOT_SUPPORTED", 
						f,
						formatParams, false));
			    }
			}
		    }
		}

	}


	@Override
	protected void deleteValidate(RecordPointer ds) {
	    if(ds==null) {
		super.deleteValidate(ds);
	    }
	    else {
		String devProcTable = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
		// Only deleting a row from the table named by SCHEDULERDEVPROCTBL is checked; deletes from
		// any other table add no errors and skip the superclass.
		if(devProcTable != null && devProcTable.equals(ds.m_source.m_stable)) {
		    String refID = "schOrder";
		    boolean filterPoint = true;
		    Properties props = new Properties();
		    String orderSchedMode = "";
		    String orderSchedParam = "";
		    orderSchedMode = "&cOrderScheduleMode="+OrderScheduleModeTopCell.SCH_NONE;
		    props.setProperty("0ZST", ":-20");
		    Set s = null;
		    try {
			s = getRecordsReferringTo( refID, filterPoint, true, 
						   props, ds);

		    }
		    catch( IMException e) {
			// A failed lookup adds no error, so this check does not block the delete.
			Helper.defaultCatch(e);
			return ; // can't do anything
		    }
		    // there are referrers, give an error
		    if(s.size() > 0) {
			// Adds one error however many orders refer, linking to those orders with the
			// schedule-mode parameter appended.
			m_errors.add( LocalizedMessage.getSimpleMessage("DBVALIDATOR_REFERRING_ORDERS_EXIST")
				      +" <A HREF='"+this.getLinkToReferrersOf(refID, props,ds)+orderSchedMode+"'>See these Orders </A>");
		    }
		}
	    }
	}
}
