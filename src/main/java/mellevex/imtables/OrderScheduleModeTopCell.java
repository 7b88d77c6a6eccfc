package mellevex.imtables;

/** The scheduling modes an order list can open in. */
public class OrderScheduleModeTopCell{
	public static final int SCH_NONE = 0;
}
