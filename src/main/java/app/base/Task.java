/*
 * Extends the ExpenseType record with a project id, flags and a label, appended after the base
 * fields in both write and read, so the two orders must stay matched.
 */
package app.base;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Task extends ExpenseType {

	public long projectId;
	public short flags;
	public String label = "";

	public void write(DataOutputStream dos) throws Exception {
		super.write(dos);
		dos.writeLong(projectId);
		dos.writeShort(flags);
		dos.writeUTF(label);
	}

	public void read(DataInputStream dis) throws Exception {
		super.read(dis);
		projectId = dis.readLong();
		flags = dis.readShort();
		label = dis.readUTF();
	}
}
