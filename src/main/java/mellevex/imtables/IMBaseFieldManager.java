package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The field definitions of fields.properties: colid=table,label[,referred table]. A field's
 * column is named as its colid.
 */
public class IMBaseFieldManager{
	private static final Properties m_fields = IMEnvBase.load("/fields.properties");

	private static String part(String colid, int i){
		String[] def = m_fields.getProperty(colid, "").split(",");
		return i < def.length ? def[i] : null;
	}

	/** The column of colid, null for a field that isn't defined. */
	public static String staticGetDbName(String colid){
		return m_fields.containsKey(colid) ? colid : null;
	}

	public static String getTable(String colid){
		return part(colid, 0);
	}

	public static String getLabel(String colid){
		return part(colid, 1);
	}

	/** The table whose id this field holds, or null. */
	public static String getRefTable(String colid){
		return part(colid, 2);
	}

	/** The fields of table. */
	public static List<String> getColids(String table){
		List<String> l = new ArrayList<>();
		for(String c : m_fields.stringPropertyNames())
			if(table.equals(getTable(c)))
				l.add(c);
		return l;
	}
}
