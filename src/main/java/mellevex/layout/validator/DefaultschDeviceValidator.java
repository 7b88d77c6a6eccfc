/*
 * Validates a scheduler device record. preValidate flags missing mandatory fields and, when a
 * single field changes, recalculates the fields that depend on it. validate then warns about empty
 * primary fields. deleteValidate blocks deletion while orders still refer to the record.
 */
package mellevex.layout.validator;

import mellevex.exception.IMException;
import mellevex.imtables.OrderScheduleModeTopCell;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.util.Properties;
import java.util.Set;

public class DefaultschDeviceValidator extends DBValidator{
	public DefaultschDeviceValidator(){
	}

	/**
	 * Initializes variables and check for some essential conditions
	 */
	 protected void preValidate(){

		//do the mandatory checks
		setMandatoryError("0DNA"); //device name
		setMandatoryError("0DFA"); //facility
		setMandatoryError("0DTY"); //sch device type
		
		if ("fieldChange".equals(getRefreshType())) {
			// change of field -- re-select value, do any recalculations
			String colID = getRefreshingColid();
			
			if ("0EPI".equals(colID)) {
			    // Each procedure record reached from a refreshing record overwrites its 0ETI when
			    // that record's 0HTI is non-empty, so if several are reached, the last non-empty
			    // one wins.
			    RecordIterator ri = getRefreshingRecords();
				if(!ri.isEmpty()){
					while(ri.next()) {
					    RecordIterator ri2 = ri.getIterator(m_schProcedureTable);
					    while(ri2.next()) {
						String HTI = ri2.getValue("0HTI");
					        if(HTI != null && !"".equals(HTI)) {
						    ri.setValue("0ETI", HTI);
						}
					    }
					}
				}
			}
			if("0DFA".equals(colID)) { // copy the facility's hours
			    RecordIterator schF_ri = getIterator(m_schFacilityTable);
			    while(schF_ri.next()) {
				// Each pair names a facility column and the device column with the same suffix;
				// copyValues gets the facility iterator as its source.
				String [][] rows =  {
				    {"0FOD", "0DOD"},
				    {"0FOF", "0DOF"}, 
				    {"0FOT", "0DOT"},
				    {"0FF1", "0DF1"},
				    {"0FT1", "0DT1"},
				    {"0FF2", "0DF2"},
				    {"0FT2", "0DT2"},
				    {"0FF3", "0DF3"},
				    {"0FT3", "0DT3"},
				    {"0FF4", "0DF4"},
				    {"0FT4", "0DT4"},
				    {"0FF5", "0DF5"},
				    {"0FT5", "0DT5"},
				    {"0FF6", "0DF6"},
				    {"0FT6", "0DT6"},
				    {"0FF7", "0DF7"},
				    {"0FT7", "0DT7"}
				};
				copyValues(rows, schF_ri, null);
			    }
			}
			if("0DOF".equals(colID)) {
			    // 0DOF is the first entry of all seven pairs, so its value is matched to 0DF1
			    // through 0DF7; unlike the facility copy, no source iterator is passed.
			    String [][] rows =  {
				{"0DOF", "0DF1"},
				{"0DOF", "0DF2"},
				{"0DOF", "0DF3"},
				{"0DOF", "0DF4"},
				{"0DOF", "0DF5"},
				{"0DOF", "0DF6"},
				{"0DOF", "0DF7"}
			    };
			    copyValues(rows, null, null);
			}
			if("0DOT".equals(colID)) {
			    String[][] rows = {
				{"0DOT", "0DT1"},
				{"0DOT", "0DT2"},
				{"0DOT", "0DT3"},
				{"0DOT", "0DT4"},
				{"0DOT", "0DT5"},
				{"0DOT", "0DT6"},
				{"0DOT", "0DT7"}
			    };
			    copyValues(rows, null, null);
			}
		}
	}
	/**
	 * Warns about missing primary fields.
	 */
	public void validate() {
		// 0DAE only draws a warning; preValidate does not make it mandatory.
		setPrimaryWarning(new String[] {"0DNA", "0DFA", "0DTY", "0DAE"});
	}

	/**
	 * Checks that consistency is maintained before a record is deleted
	 */
	@Override
	protected void deleteValidate(RecordPointer ds) {
	    // With no record pointer, the superclass does the delete check.
	    if(ds==null) {
		super.deleteValidate(ds);
	    }
	    else {
		String refID = "schOrder";
		boolean filterPoint = true;
		Properties props = new Properties();
		String orderSchedMode = "";
		String orderSchedParam = "";
		orderSchedMode = "&cOrderScheduleMode="+OrderScheduleModeTopCell.SCH_NONE;
		// The same props go to both the referrer lookup and the link, so the link lists the orders
		// that were counted.
		props.setProperty("0ZST", ":-20");
		Set s = null;
		try {
		    s = getRecordsReferringTo( refID, filterPoint, true, props, ds);
		}
		catch( IMException e) {
		    // On a lookup failure no error is added, so this check does not block the delete.
		    Helper.defaultCatch(e);
		    return ; // can't do anything
		}
		// there are referrers, give an error
		if(s.size() > 0) {
		    // Adds a single error however many orders refer, with a link whose query carries the
		    // schedule-mode parameter.
		    m_errors.add( LocalizedMessage.getSimpleMessage("DBVALIDATOR_REFERRING_ORDERS_EXIST")+"  <A HREF='"+this.getLinkToReferrersOf(refID, props,ds)+orderSchedMode+"'>See these Orders </A>");
		}
	    }
	}

}
