/*
 * A received command message, paired with the id of the client that sent it.
 */
package prilenor;

/**
 * One command received by a server.
 */
public interface IPacket {
	public String getMsg();

	public int getClientId();
}
