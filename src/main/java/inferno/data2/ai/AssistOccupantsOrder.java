package inferno.data2.ai;

/**
 * Order in which an assisted evacuation team used to take its clients. Kept only to read older
 * models, which now store the input order as a client list.
 */
@Deprecated
public enum AssistOccupantsOrder {
	/** Nearest client first */
	DISTANCE,
	/** In the order the clients were listed */
	INPUT_PREFERENCE;
}
