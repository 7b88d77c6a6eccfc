package mellevex.types.flag;

/** User rights (URGT): a string of flag characters. */
public class IMTypeur{
	/** True when each character of flags is in rights. */
	public static boolean rightsIncluded(String rights, String flags){
		for(char c : flags.toCharArray())
			if(rights == null || rights.indexOf(c) < 0)
				return false;
		return true;
	}
}
