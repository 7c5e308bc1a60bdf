/*
 * Accumulates minutes under a name, starting from zero; add accepts negative values, which lower
 * the total.
 */
package timesheet.ui;

public class MinuteTotal {
	private String name;
	private int total;

	public MinuteTotal(String name) {
		this.name = name;
		this.total = 0;
	}

	public String getName() {
		return name;
	}

	public void add(int minutes) {
		total += minutes;
	}

	public int total() {
		return total;
	}
}
