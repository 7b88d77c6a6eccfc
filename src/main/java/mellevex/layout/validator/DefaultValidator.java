/*
 * Supplies empty defaults for every validator hook, so a subclass overrides only the steps it
 * needs. None of these methods reads the session or the data source, or adds to a message list.
 */
package mellevex.layout.validator;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.RecordPointer;

public class DefaultValidator extends Validator{

	/**
	 * Adds no errors and returns true for any row.
	 */
	protected boolean doErrors(IMSession session, LayoutDataSource ds, MessageList errors, String rowID){
		return true;
	}

	protected void doWarnings(IMSession session, LayoutDataSource ds, MessageList warnings, String columnID, String value){
	}
	
	/**
	 * Returns null for every column ID; this class holds no record values.
	 */
	public String getValue(String colid){
		return null;
	}

	protected void noWarnings(IMSession session, LayoutDataSource ds, String params){

	}
	
	protected void makeLogs(IMSession session, LayoutDataSource ds, MessageList warnings, String columnID, String value){

	}

	/**
	 * Override to do checks and recalculations before validate().
	 */
	protected void preValidate(){
	}

	/**
	 * Override to do the validation work.
	 */
	protected void validate(){
	}


	/**
	 * Override to do work when deleteValidate() is called. 
	 */
	protected void deleteValidate(RecordPointer ds){
	}


	protected void doDeleteWarnings(IMSession session, LayoutDataSource ds, MessageList warnings, String rowID){
	}


	protected void doDeleteErrors(IMSession session, LayoutDataSource ds, MessageList errors, String rowID){
	}

}
