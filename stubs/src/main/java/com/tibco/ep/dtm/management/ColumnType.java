/* Stand-in for the node runtime's result column types (the host program is not here). */
package com.tibco.ep.dtm.management;

public enum ColumnType {
    STRING
}
