/* Stand-in for the node runtime's result column description (the host program is not here). */
package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

public class ColumnInfo {
    final String name;
    final ColumnType type;
    final String uniqueIdentifierParameter;

    private ColumnInfo(String name, ColumnType type, String uniqueIdentifierParameter) {
        this.name = name;
        this.type = type;
        this.uniqueIdentifierParameter = uniqueIdentifierParameter;
    }

    public static class Builder {
        private String name;
        private ColumnType type;
        private String uniqueIdentifierParameter;

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withType(ColumnType type) {
            this.type = type;
            return this;
        }

        public Builder withUniqueIdentifierParameter(String parameterName) {
            this.uniqueIdentifierParameter = parameterName;
            return this;
        }

        public Builder reset() {
            name = null;
            type = null;
            uniqueIdentifierParameter = null;
            return this;
        }

        public ColumnInfo build() {
            return new ColumnInfo(name, type, uniqueIdentifierParameter);
        }
    }
}
