package mellevex.jsputil;

import java.sql.SQLException;
import java.util.List;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.LDSRecord;

/** Authentication targets of groups and of the system. */
public class IMAdminToolbox{
	/** The authentication target of group gid (grp.GPAT); null when gid is empty. */
	public static String getGroupAuthTarget(String gid) throws IMException, SQLException{
		List<LDSRecord> group = LDSRecord.find("grp", gid);
		if(group.isEmpty() && gid != null && !gid.isEmpty())
			throw new IMException("No group " + gid);
		return group.isEmpty() ? null : group.get(0).getCurrentValue("GPAT", null);
	}

	/** The system-wide authentication target: setting SYSAUTHTARGET. */
	public static String getSysAuthTarget(){
		return IMEnv.getEnv("SYSAUTHTARGET");
	}
}
