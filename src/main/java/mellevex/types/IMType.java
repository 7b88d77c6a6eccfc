package mellevex.types;

/** The type of a field: how its stored value is shown. Every field here is plain text. */
public class IMType{
	private static final IMType TEXT = new IMType();

	public static IMType getTypeForColid(String colid){
		return TEXT;
	}

	public String displayText(String value){
		return value == null ? "" : value.trim();
	}
}
