package app.model;

import app.base.Persistable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Stored record whose write and read must keep the same field order. Two entries are equal when
 * their uuid strings match, whatever the other fields hold.
 */
public class BookingEntry implements Persistable {
	public int type;

	public short status;
	public long timestamp;
	public String project;
	public String description;
	public String uuid;

	public short hours;
	public short minutes;

	public static String CURRENCY_SYMBOL = "\u00a3";

	/**
	 * -1 marks unset fields. Minutes starts at 1, not -1.
	 */
	public BookingEntry() {
		type = -1;
		status = -1;

		timestamp = -1;

		project = "";
		description = "";
		uuid = "";

		hours = -1;
		minutes = 1;
	}

	/**
	 * The record id goes into type, which is also the first int written.
	 */
	public void setRecordId(int recordId) {
		this.type = recordId;
	}

	/**
	 * Status 1 shows hours and minutes as an amount. Any other status shows them as a clock time.
	 * With 12 and 5, that is CURRENCY_SYMBOL "12.05" versus "12:05".
	 */
	public String getKey() {
		if (status == 1) {
			return project + " " + formatDuration(-1, hours, minutes);
		} else {
			return project + " " + formatTime(hours, minutes);
		}
	}

	public boolean equals(Object obj2) {
		if (obj2 instanceof BookingEntry) {
			BookingEntry entry2 = (BookingEntry) obj2;
			return (uuid.equals(entry2.uuid));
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
		dos.writeInt(type);

		dos.writeShort(status);
		dos.writeLong(timestamp);
		dos.writeUTF(project);
		dos.writeUTF(description);
		dos.writeUTF(uuid);

		dos.writeShort(hours);
		dos.writeShort(minutes);
	}

	public void fromBytes(byte[] record) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bais);
		read(dis);
		dis.close();
	}

	public void read(DataInputStream dis) throws Exception {
		type = dis.readInt();
		status = dis.readShort();

		timestamp = dis.readLong();
		project = dis.readUTF();
		description = dis.readUTF();
		uuid = dis.readUTF();

		hours = dis.readShort();
		minutes = dis.readShort();
	}

	/**
	 * Negative hours become a leading "-" before the symbol. Minutes below 10 get a zero. The
	 * result is left-padded with spaces up to totalLen, so -1 means no padding.
	 */
	public static String formatDuration(int totalLen, short optHours,
			short optMinutes) {

		StringBuffer sb = new StringBuffer();

		// hours
		if (optHours < 0) {
			optHours = (short) -optHours;
			sb.append("-");
		}
		sb.append(CURRENCY_SYMBOL);

		sb.append(optHours);
		sb.append(".");
		if (optMinutes < 10)
			sb.append("0");
		sb.append(optMinutes);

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
