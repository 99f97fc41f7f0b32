/*
 * Maps numeric unit codes to units and their symbols. fromUnitCode scans the values in declaration
 * order, and getString gives a unit's symbol.
 */
package org.obmetec.core.measurement;

/**
 * Units by their DLMS unit code, as M-Bus data records carry them.
 */
public enum Unit {
	/**
	 * No two units share a code, so the first match is the only one; symbols can repeat, as both
	 * cubic metre units use "m³".
	 */
	UNKNOWN(0, ""), YEAR(1, "a"), MONTH(2, "mo"), WEEK(3, "wk"), DAY(4, "d"), HOUR(5, "h"), MIN(6, "min"),
	SECOND(7, "s"), DEGREE_CELSIUS(9, "°C"), CURRENCY(10, ""), METRE(11, "m"), CUBIC_METRE(13, "m³"),
	CUBIC_METRE_CORRECTED(14, "m³"), CUBIC_METRE_PER_HOUR(15, "m³/h"), LITRE(19, "l"), KILOGRAM(20, "kg"),
	BAR(24, "bar"), JOULE(25, "J"), JOULE_PER_HOUR(26, "J/h"), WATT(27, "W"), VOLT_AMPERE(28, "VA"),
	VAR(29, "var"), WATT_HOUR(30, "Wh"), VOLT_AMPERE_HOUR(31, "VAh"), VAR_HOUR(32, "varh"), AMPERE(33, "A"),
	VOLT(35, "V"), HERTZ(44, "Hz"), KILOGRAM_PER_SECOND(50, "kg/s"), KELVIN(52, "K"), PERCENTAGE(56, "%"),
	SIGNAL_STRENGTH(70, "dBm"), OTHER_UNIT(254, "other"), COUNT(255, "count"), CUBIC_METRE_PER_SECOND(150, "m³/s"),
	CUBIC_METRE_PER_MINUTE(151, "m³/min"), KILOGRAM_PER_HOUR(152, "kg/h");

	private final int code;
	private final String string;

	Unit(int code, String string) {
		this.code = code;
		this.string = string;
	}

	/**
	 * UNKNOWN for a code without a unit here.
	 */
	public static Unit fromUnitCode(int code) {
		for (Unit unit : values()) {
			if (unit.code == code) {
				return unit;
			}
		}
		// Code 30 gives WATT_HOUR, while 8, which no unit has, gives UNKNOWN.
		return UNKNOWN;
	}

	public static String getString(Unit unit) {
		return unit.string;
	}
}
