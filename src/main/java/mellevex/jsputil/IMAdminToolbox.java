package mellevex.jsputil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

/** Authentication targets of groups and of the system. */
public class IMAdminToolbox{
	/** The authentication target of group gid (grp.GPAT); null when gid is empty. */
	public static String getGroupAuthTarget(String gid) throws IMException, SQLException{
		if(gid == null || gid.isEmpty())
			return null;
		try(PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT GPAT FROM grp WHERE GPID=?")){
			st.setString(1, gid);
			ResultSet rs = st.executeQuery();
			if(!rs.next())
				throw new IMException("No group " + gid);
			return rs.getString(1);
		}
	}

	/** The system-wide authentication target: setting SYSAUTHTARGET. */
	public static String getSysAuthTarget(){
		return IMEnv.getEnv("SYSAUTHTARGET");
	}
}
