package mellevex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import mellevex.imsession.IMEnvBase;

public class Helper{
	/** Writes msg to the log when the setting DEBUG is true. */
	public static void DEBUG(String msg){
		if("true".equals(IMEnvBase.getEnv("DEBUG")))
			System.err.println("DEBUG " + msg);
	}

	public static void DEBUG(String tag, String msg){
		DEBUG(tag + ": " + msg);
	}

	public static void ERRORLOG(String msg){
		System.err.println("ERROR " + msg);
	}

	public static void defaultCatch(Throwable t){
		ERRORLOG(throwable2String(t));
	}

	public static String throwable2String(Throwable t){
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	public static String toString(Throwable t){
		return t.toString();
	}

	/** True when every character of value is in chars, where "x..y" stands for the range x to y. */
	public static boolean containsOnly(String value, String chars){
		if(value == null)
			return true;
		for(char c : value.toCharArray()){
			boolean in = false;
			for(int i = 0; i < chars.length() && !in; i++){
				boolean range = chars.startsWith("..", i + 1) && i + 3 < chars.length();
				in = range ? c >= chars.charAt(i) && c <= chars.charAt(i + 3) : c == chars.charAt(i);
				if(range)
					i += 3;
			}
			if(!in)
				return false;
		}
		return true;
	}

	/** Escapes value for use inside a quoted SQL string. */
	public static String sqlEncode(String value){
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
