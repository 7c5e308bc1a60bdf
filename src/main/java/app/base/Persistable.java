/*
 * Declares what a stored record offers: an id setter, a label, and conversion to and from bytes or
 * data streams.
 */
package app.base;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface Persistable {

	public void setRecordId(int recordId);

	public void fromBytes(byte[] record) throws Exception;

	public byte[] toBytes() throws Exception;

	public void read(DataInputStream dis) throws Exception;

	public String getLabel();

	public void write(DataOutputStream dos) throws Exception;

}
