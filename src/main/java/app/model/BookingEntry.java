package app.model;

import app.base.Persistable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Stored record whose write and read must keep the same field order. Two entries are equal when
 * their type names match, whatever the other fields hold.
 */
public class BookingEntry implements Persistable {
	public int recordId;

	public short kind;
	public long timestamp;
	public String projectName;
	public String taskName;
	public String typeName;

	public short major;
	public short minor;

	public static String currency = "\u00a3";

	/**
	 * -1 marks unset fields. Minor starts at 1, not -1.
	 */
	public BookingEntry() {
		recordId = -1;
		kind = -1;

		timestamp = -1;

		projectName = "";
		taskName = "";
		typeName = "";

		major = -1;
		minor = 1;
	}

	/**
	 * The record id is also the first int written.
	 */
	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	/**
	 * Kind 1 shows major and minor as an amount. Any other kind shows them as a clock time.
	 * With 12 and 5, that is currency "12.05" versus "12:05".
	 */
	public String getLabel() {
		if (kind == 1) {
			return projectName + " " + formatAmount(-1, major, minor);
		} else {
			return projectName + " " + formatTime(major, minor);
		}
	}

	public boolean equals(Object obj2) {
		if (obj2 instanceof BookingEntry) {
			BookingEntry entry2 = (BookingEntry) obj2;
			return (typeName.equals(entry2.typeName));
		} else {
			return false;
		}
	}

	public byte[] toBytes() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		write(dos);
		dos.close();
		return baos.toByteArray();
	}

	/**
	 * This order is the stored byte layout. Each writeUTF string is limited to 65535 encoded
	 * bytes, and longer strings throw.
	 */
	public void write(DataOutputStream dos) throws Exception {
		dos.writeInt(recordId);

		dos.writeShort(kind);
		dos.writeLong(timestamp);
		dos.writeUTF(projectName);
		dos.writeUTF(taskName);
		dos.writeUTF(typeName);

		dos.writeShort(major);
		dos.writeShort(minor);
	}

	public void fromBytes(byte[] record) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bais);
		read(dis);
		dis.close();
	}

	public void read(DataInputStream dis) throws Exception {
		recordId = dis.readInt();
		kind = dis.readShort();

		timestamp = dis.readLong();
		projectName = dis.readUTF();
		taskName = dis.readUTF();
		typeName = dis.readUTF();

		major = dis.readShort();
		minor = dis.readShort();
	}

	/**
	 * A negative major becomes a leading "-" before the symbol. A minor below 10 gets a zero. The
	 * result is left-padded with spaces up to totalLen, so -1 means no padding.
	 */
	public static String formatAmount(int totalLen, short major,
			short minor) {

		StringBuffer sb = new StringBuffer();

		// whole units
		if (major < 0) {
			major = (short) -major;
			sb.append("-");
		}
		sb.append(currency);

		sb.append(major);
		sb.append(".");
		if (minor < 10)
			sb.append("0");
		sb.append(minor);

		// left-pad with spaces up to totalLen
		int totalDiff = totalLen - sb.length();
		for (int i = 0; i < totalDiff; ++i) {
			sb.insert(0, ' ');
		}

		return sb.toString();
	}

	/**
	 * Hours are not padded, so 9 and 5 give "9:05".
	 */
	public static String formatTime(short hours, short minutes) {
		StringBuffer sb = new StringBuffer();
		sb.append(hours);
		sb.append(":");
		if (minutes < 10)
			sb.append("0");

		sb.append(minutes);
		return sb.toString();
	}
}
