package mellevex.layout.validator;

import java.util.ArrayList;

/** The errors or warnings of one validation. */
public class MessageList extends ArrayList<String>{
}
