/*
 * Stores a named record with an id, a timestamp and a summary, and converts it to bytes and back
 * through data streams. toBytes and fromBytes only wrap write and read, so a subclass that
 * overrides those two changes the byte format on both sides. formatDate is a standalone helper.
 */
package app.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Equality compares name only.
 */
public class ExpenseType implements Persistable {

	public int recordId = -1;
	public long timestamp = -1;
	public String name = "";
	public String summary = "";

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public String getLabel() {
		return name;
	}

	public boolean equals(Object obj2) {
		if (obj2 instanceof ExpenseType) {
			ExpenseType entry2 = (ExpenseType) obj2;
			return (name.equals(entry2.name));
		} else {
			return false;
		}
	}

	public byte[] toBytes() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		write(dos);
		// Closing the stream before toByteArray ensures everything written has reached the byte
		// buffer.
		dos.close();
		return baos.toByteArray();
	}

	public void write(DataOutputStream dos) throws Exception {
		dos.writeInt(recordId);
		dos.writeLong(timestamp);
		dos.writeUTF(name);
		dos.writeUTF(summary);
	}

	public void fromBytes(byte[] record) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bais);
		read(dis);
		dis.close();
	}

	/**
	 * Must read the same types in the same order that write uses, or every later field is misread.
	 */
	public void read(DataInputStream dis) throws Exception {
		recordId = dis.readInt();
		timestamp = dis.readLong();
		name = dis.readUTF();
		summary = dis.readUTF();
	}

	public static String formatDate(long time) {
		StringBuffer sb = new StringBuffer();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));
		int day = calendar.get(Calendar.DATE);
		// Calendar months count from 0, so adding 1 makes March come out as 3; 5 March gives
		// "05/03", in the default time zone and with no year.
		int month = calendar.get(Calendar.MONTH) + 1;

		if (day < 10) {
			sb.append("0");
		}
		sb.append(day);
		sb.append("/");
		if (month < 10) {
			sb.append("0");
		}
		sb.append(month);

		return sb.toString();
	}
}
