/*
 * Immutable record of one register reading, holding its difVif key, a description, the value
 * already formatted as text, a unit name and a numeric unit code.
 */
package org.obmetec.mbuswebtool.internal;

public class RegisterInfo {

        private String difVif;
        private String description;
        private String value;
        private String unit;
        private int unitCode;

        /**
         * The value is kept as a String, so any number formatting has to happen before
         * construction.
         */
        public RegisterInfo(String difVif, String description, String value, String unit, int unitCode) {
            this.difVif = difVif;
            this.description = description;
            this.value = value;
            this.unit = unit;
            this.unitCode = unitCode;
        }

        public String getDifVif() {
            return difVif;
        }

        public String getDescription() {
            return description;
        }

        public String getValue() {
            return value;
        }
        
        public String getUnit() {
            return unit;
        }
        
        public int getUnitCode() {
            return unitCode;
        }
}
