/*
 * Checks and fills in a user record held in a layout data source entry. preValidate runs first: it
 * makes sure every plugin has a plugin-per-user row, keeps one default user location when ULDU
 * changes, and for the CopyUser button copies fields, plugin rows, locations, practices and groups
 * from another user. validate then checks the user ID's characters and uniqueness in the database,
 * adds warnings about locations and about group rows that conflict with the rights in URGT,
 * resolves the authentication target, and checks plugin enablement against license limits.
 * Problems are collected in m_errors and m_warnings.
 */
package mellevex.layout.validator;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.jsputil.PluginToolbox;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LDSRecord;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

public class DefaultuserValidator extends DBValidator
{

	@Override
	protected void preValidate()
	{
		setMandatoryError("USID");
		setMandatoryError("UTMZ");
		String[] plugins = PluginToolbox.getAllPlugins();
		// The user ID is the first part of the root record's row ID; each plugin-per-user pointer
		// keys on it first and on the plugin name second.
		String userID = this.m_rootRec.m_rowID.get(0);
		for(int i = 0; i < plugins.length; i++)
		{
			String p = plugins[i];
			RecordPointer rp = new RecordPointer(PluginToolbox.PLUGINPERUSERTBL,Arrays.asList(new String[] {userID, p }));
			if(this.m_entry.getRecord(rp) == null)
			{
				LDSRecord p2u = this.m_entry.addRecord(PluginToolbox.PLUGINPERUSERTBL, this.m_rootRec);
				p2u.setID(Arrays.asList(new String[] {userID, p }));
				// A newly created row gets PLEN "true" only for a negative plugin limit, so a
				// limit of -1 gives "true" while 0 or 5 gives "false".
				p2u.setValue("PLEN", PluginToolbox.getLimitForPlugin(p) < 0L ? "true" : "false");
			}
		}
		// The refresh type selects the branch: "fieldChange" on ULDU runs the default-location
		// reset, and "button" with macro CopyUser runs the copy.
		String rt = getRefreshType();
		// only one user location can be the default one
		if("fieldChange".equals(rt) && "ULDU".equals(getRefreshingColid()))
			for(RecordIterator rs = getRefreshingRecords(); rs.next();)
				if("yes".equals(rs.getValue("ULDU")))
				{
					// Every location row, including the one just set, is reset to "no", and the
					// refreshing row is then set back to "yes"; if several refreshing rows hold
					// "yes", the last one handled keeps it.
					RecordIterator rs2 = getIterator(this.m_userLocationTable);
					do
					{
						if(!rs2.next())
							break;
						rs2.setValue("ULDU", "no");
					} while(true);
					rs.setValue("ULDU", "yes");
				}

		if("button".equals(rt) && "CopyUser".equals(getRefreshingMacroID()))
		{
			// The source user comes from the request parameter otherID; without it nothing is
			// copied.
			String otherID = this.m_dataSource.getSession().request.getParameter("otherID");
			Helper.DEBUG("copyuserbutton:" + otherID);
			if(otherID != null)
				try
				{
					// The other user is loaded into a separate entry, so its records are only read
					// here and never changed.
					DBLDSEntry other = new DBLDSEntry((DBLayoutDataSource)m_dataSource);
					other.initFromExisting(otherID);
					// identity and credential fields are not copied
					for(String p : other.getRootRecord().getColidSet())
					{
						if("USID".equals(p) || "UPWD".equals(p)
								|| "UPW2".equals(p) || "UACS".equals(p)
								|| "UACW".equals(p) || "UCOD".equals(p)
								|| "UVER".equals(p) || "UNAM".equals(p)
								|| "MAIL".equals(p) || "UPH1".equals(p)
								|| "UPH2".equals(p))
							continue;
						// Fields missing on the source are copied as an empty string rather than
						// skipped.
						setValue(p, other.getRootRecord()
								.getCurrentValue(p, ""));
						Helper.DEBUG("Field " + p + " set to:" + other.getRootRecord().getCurrentValue(p, ""));
					}

					for(int j = 0; j < plugins.length; j++)
					{
						String pln = plugins[j];
						RecordPointer rp = new RecordPointer(PluginToolbox.PLUGINPERUSERTBL,
								Arrays.asList(new String[] {
										userID, pln }));
						LDSRecord u2p0 = m_entry.getRecord(rp);
						LDSRecord u2p1 = other
								.getRecord(new RecordPointer(
										PluginToolbox.PLUGINPERUSERTBL, Arrays
												.asList(new String[] {
														otherID, pln })));
						// Plugin rows are paired by plugin name, and a plugin is skipped unless
						// both users have a row for it.
						if(u2p0 == null || u2p1 == null)
							continue;
						for(String s : u2p1.getColidSet())
						{
							// PLUS and PLNM keep the target row's own values.
							if("PLUS".equals(s) || "PLNM".equals(s))
								continue;
							u2p0.setValue(s, u2p1.getCurrentValue(s, ""));
							Helper.DEBUG("Field " + s + " set to:" + u2p1.getCurrentValue(s, ""));
						}

					}

					// If the current user already has a location marked default, ULDU is left out
					// of each copied location so only one default remains.
					boolean activeLocationSelected = false;
					for(RecordIterator userLocs = getIterator(m_userLocationTable); userLocs.next();)
						if("yes".equals(userLocs.getValue("ULDU")))
							activeLocationSelected = true;

					// an existing default location is kept, so the copied default flag is skipped
					List<LDSRecord> otherLocs = other.getRootRecord().getChildList(m_userLocationTable);
					// Copied locations are added as new rows next to the existing ones, not merged
					// with them, so pressing CopyUser twice adds them twice; ULID is not copied
					// and ULUI points to the current user.
					for(LDSRecord ol : otherLocs)
					{
						LDSRecord nl = m_entry.addRecord(m_userLocationTable,
								m_rootRec);
						nl.setValue("ULUI", userID);
						for(String s1 : ol.getColidSet())
						{
							if(!"ULID".equals(s1) && !"ULUI".equals(s1)
									&& (!activeLocationSelected || !"ULDU".equals(s1)))
							{
								nl.setValue(s1, ol.getCurrentValue(s1,
										""));
								Helper.DEBUG("Field " + s1 + " set to:" + ol.getCurrentValue(s1, ""));
							}
						}
					}

					// Practice and group rows are copied the same way, leaving out each row's own
					// ID and replacing the user reference with the current user.
					List<LDSRecord> ups = other.getRootRecord().getChildList(m_userPracticeTable);
					for(LDSRecord ol : ups)
					{
						LDSRecord nl = m_entry.addRecord(m_userPracticeTable,m_rootRec);
						nl.setValue("UPUI", userID);
						for(String s1 : ol.getColidSet())
						{
							if(!"UPID".equals(s1) && !"UPUI".equals(s1))
							{
								nl.setValue(s1, ol.getCurrentValue(s1, ""));
								Helper.DEBUG("Field " + s1 + " set to:" + ol.getCurrentValue(s1, ""));
							}
						}
					}

					List<LDSRecord> ugs = other.getRootRecord().getChildList(m_userGroupTable);
					for(LDSRecord ol : ugs)
					{
						LDSRecord nl = m_entry.addRecord(m_userGroupTable,m_rootRec);
						nl.setValue("UGUI", userID);
						for(String s1 : ol.getColidSet())
						{
							if(!"UGID".equals(s1) && !"UGUI".equals(s1))
							{
								nl.setValue(s1, ol.getCurrentValue(s1, ""));
								Helper.DEBUG("Field " + s1 + " set to:" + ol.getCurrentValue(s1, ""));
							}
						}
					}

				}
				catch(Exception e)
				{
					// A failure is logged and shown as an error. Fields copied before it stay set.
					Helper.ERRORLOG("EXCEPTION:" + Helper.throwable2String(e));
					m_errors.add(LocalizedMessage.getSimpleMessage("USERVALIDATOR_COPY_FAILED") + " " + otherID);
				}
		}
	}

	@Override
	public void validate()
	{
		Helper.DEBUG("DefaultuserValidator running");
		// A USID holding any character outside the set given to Helper.containsOnly adds an error
		// and returns at once, so none of the later checks run.
		if(!Helper.containsOnly(getValue("USID"), "0..9a..zA..Z _."))
		{
			m_errors.add(LocalizedMessage
					.getSimpleMessage("USERVALIDATOR_BADID"));
			return;
		}
		String NewId = getRootRec().getCurrentValue("USID", "");
		// An empty USID skips the uniqueness query.
		if(!"".equals(NewId))
			// Closing the statement also closes its result set.
			try(Statement stat = IMEnv.getDB().createStatement())
			{
				// The query finds other rows with the same USID; for a user already stored, the
				// user's own row is excluded by its ID, so saving it unchanged does not match
				// itself.
				String idexists = "select * from " + getRootRec().m_stable + " where "
						+ IMBaseFieldManager.staticGetDbName("USID") + " = '" + Helper.sqlEncode(NewId) + "'";
				if(!getRootRec().isNew())
					idexists += " AND " + getRootRec().m_IDfieldDbName.get(0) + " != '" + getRootRec().m_rowID.get(0) + "'";
				Helper.DEBUG("USID query:" + idexists);
				ResultSet samename = stat.executeQuery(idexists);
				if(samename != null)
				{
					// The row count is read by jumping to the last row, whose number is 0 for an
					// empty result, then rewinding so next() starts at the first match.
					samename.last();
					int nbn = samename.getRow();
					samename.beforeFirst();
					if(nbn > 0)
					{
						m_errors.add(LocalizedMessage.getSimpleMessage("USERVALIDATOR_EXISTS") + " " + NewId);
						do
						{
							if(!samename.next())
								break;
							// After the exists error, each clashing row's UNAM is added as a
							// further error, formatted by UNAM's type.
							String dname = samename
									.getString(IMBaseFieldManager
											.staticGetDbName("UNAM"));
							if(dname != null)
							{								
								dname = IMType.getTypeForColid("UNAM").displayText(dname);
								m_errors.add(LocalizedMessage.getSimpleMessage("USERVALIDATOR_USER_NAME") + " " + dname);
							}
						} while(true);
					}
				}
			}
			catch(Throwable e)
			{
				// Any failure during the check, including SQL errors, is rethrown unchecked with
				// the cause's text.
				throw new RuntimeException(Helper.throwable2String(e));
			}
		RecordIterator children = getIterator(m_userLocationTable);
		boolean activeLocationSelected = false;

		// Location names seen so far; a name seen again adds a warning each time, so locations A,
		// B, A, A give two warnings for A.
		HashSet<String> forCheckingMultipleLocsSet = new HashSet<String>();
		
		if(!children.isEmpty())
			while(children.next()) 
			{
				String ullid = children.getValue("ULLI");
				// A user location with an empty ULLI adds a warning, while one with a value has
				// its linked locations checked for LODD "yes".
				if(ullid != null && !"".equals(ullid))
				{
					RecordIterator locs = children.getIterator(m_locationTable);
					do
					{
						if(!locs.next())
							break;
						String deleted = locs.getValue("LODD");
						String lname = locs.getValue("LONA");
						if("yes".equals(deleted))
							m_warnings
									.add(LocalizedMessage
											.getSimpleMessage("USERVALIDATOR_DELETED_LOCATION")
											+ (lname == null ? "" : " " + lname));
						else
							activeLocationSelected = true;
						if(lname != null)
						{
							if(forCheckingMultipleLocsSet.contains(lname))
								m_warnings.add(LocalizedMessage.getSimpleMessage("USERVALIDATOR_MUTIPLE_LOCATION") + lname);
							forCheckingMultipleLocsSet.add(lname);
						}
					} while(true);
				} else
					m_warnings
							.add(LocalizedMessage
									.getSimpleMessage("USERVALIDATOR_LOCATION_SHOULD_BE_SELECTED"));
			}
		boolean activeGroupSelected = false;
		boolean inactiveGroupSelected = false;
		children = getIterator(m_userGroupTable);
		if(!children.isEmpty())
			while(children.next()) 
			{
				// A group row with a non-empty UGGI counts as active; any other row counts as
				// empty.
				String uggi = children.getValue("UGGI");
				if(uggi != null && !"".equals(uggi))
					activeGroupSelected = true;
				else
					inactiveGroupSelected = true;
			}
		String usage = getValue("URGT");
		// With right 7 but not A@X and no active group, only the must-add warning appears, even if
		// empty group rows exist; otherwise any empty row adds the group-empty warning.
		if(IMTypeur.rightsIncluded(usage, "7")
				&& !IMTypeur.rightsIncluded(usage, "A@X")
				&& !activeGroupSelected)
			m_warnings.add(LocalizedMessage
					.getSimpleMessage("USERVALIDATOR_GROUP_MUST_BE_ADDED"));
		else
		if(inactiveGroupSelected)
			m_warnings.add(LocalizedMessage
					.getSimpleMessage("USERVALIDATOR_GROUP_EMPTY"));
		// The reverse case, either no right 7 or right A@X together with an active group, adds a
		// remove warning.
		if((!IMTypeur.rightsIncluded(usage, "7")
				|| IMTypeur.rightsIncluded(usage, "A@X"))
				&& activeGroupSelected)
			m_warnings.add(LocalizedMessage
					.getSimpleMessage("USERVALIDATOR_GROUP_SHOULD_BE_REMOVED"));
		String auth = getValue("USAT");
		if(auth == null)
			auth = "GROUP";
		
		// A missing USAT counts as GROUP, which is resolved through the group in UGRP; because
		// SYSTEM is checked afterwards, a group resolving to SYSTEM is resolved again, and
		// handlePw runs only if the final target is "EP".
		if("GROUP".equals(auth))
		{
			String gid = getValue("UGRP");
			try
			{
				auth = IMAdminToolbox.getGroupAuthTarget(gid);
			}
			catch(IMException e) {
				throw new RuntimeException("Getting auth target for group " + gid + " failed: " + Helper.toString(e));
			}
			catch (SQLException sqlex) {
				throw new RuntimeException("Getting auth target for group " + gid + " failed: " + Helper.toString(sqlex));
			}
		}
		if("SYSTEM".equals(auth))
			auth = IMAdminToolbox.getSysAuthTarget();
		if("EP".equals(auth))
			handlePw();
		// Maps each plugin with a plugin-per-user row to its PLEN value, "false" when unset;
		// plugins without a row are left out.
		Properties p = new Properties();
		String plugins[] = PluginToolbox.getAllPlugins();
		String userID = m_rootRec.m_rowID.get(0);
		for (String pln : plugins) 
		{			
			RecordPointer rp = new RecordPointer(PluginToolbox.PLUGINPERUSERTBL, Arrays.asList(new String[] {userID, pln }));
			LDSRecord u2p0 = m_entry.getRecord(rp);
			if(u2p0 != null)
				p.setProperty(pln,u2p0.getCurrentValue("PLEN","false"));
		}
		try
		{
			// Each plugin name returned for this user and map adds a license-exceeded error naming
			// it.
			List<String> newPluginActivations = PluginToolbox.checkPluginChangeFor(userID,p);
			for (String pluginName : newPluginActivations) 
			{
				m_errors.add(LocalizedMessage
					.getCompoundMessage(
							"EXCEPTION_LICENSE_EXCEEDED",
							new Format[1],
							new Object[] { pluginName },false));
			}
		}
		catch(SQLException e)
		{
			throw new RuntimeException("Validating plugins configuration failed: " + Helper.toString(e));
		}
	}
}
