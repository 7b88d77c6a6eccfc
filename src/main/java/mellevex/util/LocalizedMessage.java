package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/** The program's texts, from messages.properties. */
public class LocalizedMessage{
	private static final ResourceBundle m_messages = ResourceBundle.getBundle("messages");

	public static String getSimpleMessage(String key){
		return m_messages.containsKey(key) ? m_messages.getString(key) : key;
	}

	/** The text of key with params put in its {0}, {1}...; formats[i], where not null, formats params[i]. */
	public static String getCompoundMessage(String key, Format[] formats, Object[] params, boolean html){
		MessageFormat mf = new MessageFormat(getSimpleMessage(key));
		for(int i = 0; i < formats.length; i++)
			if(formats[i] != null)
				mf.setFormatByArgumentIndex(i, formats[i]);
		String s = mf.format(params);
		return html ? s.replace("\n", "<BR>") : s;
	}
}
